package com.jallevel.app;

import android.support.v4.content.FileProvider;

/**
 * Clase (Stub) necesaria para registrar un file provider url en el archivo AndroidManifest
 */
public class GenericFileProvider extends FileProvider {

}

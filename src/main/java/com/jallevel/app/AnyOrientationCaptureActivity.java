/*
 * Subclasses the library's barcode capture screen unchanged; MainActivity launches it for QR
 * scans.
 */
package com.jallevel.app;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}

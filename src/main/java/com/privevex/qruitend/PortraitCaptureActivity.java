package com.privevex.qruitend;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Portrait QR scanning screen.
 */
public class PortraitCaptureActivity extends CaptureActivity {
}

package com.torvera;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host fix, test code only: under SDK 35 a ZoomButtonsController built by osmdroid's
 * MapView has no zoom controls, so MapView.setZoom throws a NullPointerException when it enables
 * or disables the buttons. The buttons are never shown here, so enabling them does nothing.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}

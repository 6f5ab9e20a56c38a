/*
 * Concrete scanner screen that gives CaptureActivity this app's scanner layout, preview view,
 * viewfinder view and beep sound resource ids.
 */
package com.zalvaza.barcodescanner.client.android;

import tw.com.dordalor.android.app.R;

public class ScannerActivity extends CaptureActivity
{
	// Abstract methods implementation
	public int get_R_layout_scanner() 		{return R.layout.scanner;}
	public int get_R_id_preview_view() 		{return R.id.preview_view;}
	public int get_R_id_viewfinder_view()	{return R.id.viewfinder_view;}
	public int get_R_raw_beep()				{return R.raw.beep;}
}

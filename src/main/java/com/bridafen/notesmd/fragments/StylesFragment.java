/*
 * Shows a preview of one style by loading a bundled HTML asset into a WebView, picked by an
 * integer position. newInstance stores that position in the arguments bundle, onCreate reads it
 * back into mPosition, and onCreateView uses it to choose the asset.
 */
package com.bridafen.notesmd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bridafen.notesmd.R;

public class StylesFragment extends Fragment {
	private static final String ARG_POS = "position";
	
	private int mPosition;
	
	/**
	 * The position goes into the arguments bundle so the fragment can read it again after the
	 * system recreates it.
	 */
	public static StylesFragment newInstance(int pos) {
		StylesFragment frag = new StylesFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POS, pos);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This assumes the fragment was built through newInstance; without arguments,
		// getArguments() returns null and this line throws.
		mPosition = getArguments().getInt(ARG_POS);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Don't attach to the container
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_style_item, null);
		
        WebView view = (WebView) rootView.findViewById(R.id.webview);
        
        // Positions 0 to 8 each map to one preview page, so position 3 loads the cerulean preview.
        // Any other value loads nothing and leaves the WebView blank.
        switch (mPosition) {
        case 0:
        	view.loadUrl("file:///android_asset/style_preview_default.html");
        	break;
        case 1:
        	view.loadUrl("file:///android_asset/style_preview_mono.html");
        	break;
        case 2:
        	view.loadUrl("file:///android_asset/style_preview_monodark.html");
        	break;
        case 3:
        	view.loadUrl("file:///android_asset/style_preview_cerulean.html");
        	break;
        case 4:
        	view.loadUrl("file:///android_asset/style_preview_darkly.html");
        	break;
        case 5:
        	view.loadUrl("file:///android_asset/style_preview_journal.html");
        	break;
        case 6:
        	view.loadUrl("file:///android_asset/style_preview_slate.html");
        	break;
        case 7:
        	view.loadUrl("file:///android_asset/style_preview_superhero.html");
        	break;
        case 8:
        	view.loadUrl("file:///android_asset/style_preview_ubuntu.html");
        	break;
        default:
        	break;
        }
        
		return rootView;
	}
}

/*
 * Shows a dialog with no title and two tappable areas, camera and gallery, and reports the choice
 * to the host activity through PhotoSourceListener. The activity is captured in onAttach and the
 * dialog object in onCreateDialog. The views and click handlers are set up in onCreateView, and
 * the window is sized in onStart. The find and layout methods are protected, so a subclass can
 * supply a different layout with its own view ids.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public class MenuSourceDialogFragment extends DialogFragment {

    /**
     * Set in onAttach from the host activity. Clicks call it without a null check, so the fragment
     * must be attached to an activity implementing PhotoSourceListener.
     */
    private PhotoSourceListener listener;
    
    protected Dialog dialog;

    protected TextFitHelper autoSizer;

    protected ViewGroup findCameraLayout(View rootView) {
        return (ViewGroup) rootView.findViewById(R.id.menu_source_camera_layout);
    }

    protected TextFitTextView findCameraText(View rootView) {
        return (TextFitTextView) rootView.findViewById(R.id.menu_source_camera_text);
    }

    protected ViewGroup findGalleryLayout(View rootView) {
        return (ViewGroup) rootView.findViewById(R.id.menu_source_gallery_layout);
    }

    protected TextFitTextView findGalleryText(View rootView) {
        return (TextFitTextView) rootView.findViewById(R.id.menu_source_gallery_text);
    }

    protected int getLayoutResId() {
        return R.layout.menu_source_dialog;
    }

    /**
     * Example: on a 1080 px wide screen the dialog is 1026 x 718 px, with width at 95% of the
     * screen and height at 70% of that width.
     */
    protected Point getDialogSize() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        int dialogWidth = (int) (screenWidth * 0.95f);
        int dialogHeigth = (int) (dialogWidth * 0.7f);

        return new Point(dialogWidth, dialogHeigth);
    }

    public interface PhotoSourceListener {

        public void onCameraChosen(MenuSourceDialogFragment dialogFragment);

        public void onGalleryChosen(MenuSourceDialogFragment dialogFragment);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement PhotoSourceListener fails here at attach
            // time rather than on the first tap.
            listener = (PhotoSourceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPhotoSourceChosenCallback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        // requestWindowFeature must run before the dialog's content is set, which is why it runs
        // right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        ViewGroup cameraLayout = findCameraLayout(rootView);
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCameraChosen(MenuSourceDialogFragment.this);
            }
        });

        TextFitTextView cameraLabel = findCameraText(rootView);
        cameraLabel.setMaxLines(1);

        ViewGroup galleryLayout = findGalleryLayout(rootView);
        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGalleryChosen(MenuSourceDialogFragment.this);
            }
        });

        TextFitTextView galleryText = findGalleryText(rootView);
        galleryText.setMaxLines(1);

        autoSizer = new TextFitHelper(50f);
        autoSizer.add(cameraLabel);
        autoSizer.add(galleryText);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Point dialogSize = getDialogSize();

        // Runs after super.onStart has shown the dialog, so the size applies to the visible
        // window. It relies on dialog having been set in onCreateDialog, which runs earlier.
        dialog.getWindow().setLayout(dialogSize.x, dialogSize.y);
    }

}

/*
 * Lets the user pick the area of a source image to turn into a tattoo, showing a mask that a
 * RenderScript threshold filter and a blur rebuild as the seek bar moves. setBitmaps and
 * onCreateView both call rebuildEffect, which builds only once the bitmaps and the view all exist,
 * so either order of calls works. The filter and blur share one output allocation; applyThreshold
 * runs them in that order and redraws the view. Confirming hands the normalized selection to the
 * hosting activity's Callback, and onDestroyView releases the effects and, when owned, recycles
 * the bitmaps.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.renderscript.RSRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Fragment with tattoo area selection from source image.
 */
public class CreateTattooFragment extends AdBaseFragment {

    /**
     * Bundle key for the seek bar position, which ranges from 0 to 255.
     */
    protected static final String KEY_THRESHOLD_PROGRESS = "thresholdProgress";

    protected Bitmap sourceBitmap;
    protected Bitmap maskBitmap;
    /**
     * When true, onDestroyView recycles sourceBitmap and maskBitmap; otherwise the caller keeps
     * ownership of them.
     */
    protected boolean ownsBitmaps;

    /**
     * Both are built in rebuildEffect, and the blur reads and writes the filter's output
     * allocation, so they are released together in onDestroyView and set to null there.
     */
    protected RenderScriptFilter processor;
    protected BitmapBlur effect;

    protected CreateTattooView tattooView;
    protected SeekBar thresholdBar;
    protected View cancelButton;
    protected View confirmButton;

    /**
     * Set once rebuildEffect succeeds and never cleared afterwards, so applyThreshold also checks
     * processor and effect, which onDestroyView nulls.
     */
    protected boolean ready;

    /**
     * Taken from the host activity in onAttach.
     */
    protected Callback callback = null;

    protected ViewGroup adContainer;

    /**
     * Callback for this fragment.
     */
    public interface Callback {
        /**
         * Called when area selected for further processing.
         *
         * @param fragment Fragment that fired the call.
         * @param source Source bitmap.
         * @param mask Mask bitmap.
         * @param selected Selected area.
         */
        void onAreaSelected(CreateTattooFragment fragment, Bitmap source, Bitmap mask, RectF selected);

        /**
         * Called when effect initialization fails.
         *
         * @param fragment Fragment that fired the call.
         * @param ex Exception that was thrown while effect was prepared.
         */
        void onEffectFailed(CreateTattooFragment fragment, Exception ex);
    }

    /**
     * Sets source and mask bitmap.
     * @param source Source image for effect.
     * @param mask Mask bitmap.
     * @param ownsBitmaps True if this fragment should recycle provided bitmaps.
     */
    public void setBitmaps(Bitmap source, Bitmap mask, boolean ownsBitmaps) {
        this.sourceBitmap = source;
        this.maskBitmap = mask;
        this.ownsBitmaps = ownsBitmaps;
        // Builds the effect now if the view already exists; otherwise onCreateView does it.
        rebuildEffect();
    }

    /**
     * Applies threshold filter to the image.
     */
    protected void applyThreshold() {
        if (ready && processor != null && effect != null) {
            int progress = thresholdBar.getProgress();
            // With a maximum of 255, progress 51 gives a ratio of 0.2 and a filter value of 0.8;
            // progress 0 gives 1.0.
            float ratio = (float)progress / (float)thresholdBar.getMax();

            // The blur is built on the filter's output allocation, so it runs after the filter.
            processor.applyFilter(1.0f - ratio);
            effect.blur(4.0f);

            if (tattooView != null) {
                tattooView.invalidate();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callback fails here, at attach time, rather than on
            // the first callback.
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCreateTattooActionSelectedCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_tattoo, container, false);

        tattooView = (CreateTattooView)root.findViewById(R.id.createTattoo_image);
        thresholdBar = (SeekBar)root.findViewById(R.id.createTattoo_threshold);
        cancelButton = root.findViewById(R.id.createTattoo_cancel);
        confirmButton = root.findViewById(R.id.createTattoo_confirm);
        adContainer = (ViewGroup) root.findViewById(R.id.createTattoo_adContainer);

        // Restores the slider from saved state, defaulting to 0.
        int thresholdProgress = savedInstanceState != null ? savedInstanceState.getInt(KEY_THRESHOLD_PROGRESS, 0) : 0;
        thresholdBar.setMax(255);
        // The listener is attached after this call, so restoring the position does not trigger
        // applyThreshold; rebuildEffect applies it once the effect exists.
        thresholdBar.setProgress(thresholdProgress);
        thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyThreshold();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().onBackPressed();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until an effect has been built.
                if (!ready) {
                    return;
                }

                // Null when the selection, in bitmap-relative 0 to 1 coordinates, has no size or
                // lies outside the image.
                RectF rect = tattooView.getSelectedOrgAreaIfValid();
                if (rect != null) {
                    callback.onAreaSelected(CreateTattooFragment.this, sourceBitmap, maskBitmap, rect);
                }
                else {
                    Toast.makeText(getActivity(), R.string.create_tattoo_invalid_area, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Covers the case where setBitmaps ran before the view existed.
        rebuildEffect();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the bitmaps from the view before they may be recycled below.
        if (tattooView != null) {
            tattooView.setImages(null, null);
        }
        if (ownsBitmaps) {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
        }
        sourceBitmap = null;
        maskBitmap = null;

        if (processor != null) {
            processor.release();
            processor = null;
        }
        if (effect != null) {
            effect.release();
            effect = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when the view was never created.
        if (thresholdBar != null) {
            outState.putInt(KEY_THRESHOLD_PROGRESS, thresholdBar.getProgress());
        }
    }

    /**
     * Needs both bitmaps and the view. Each successful call replaces the previous filter and blur,
     * marks the fragment ready and applies the current slider value; a RenderScript failure goes
     * to the callback instead of propagating.
     */
    protected synchronized void rebuildEffect() {
        if (sourceBitmap != null && maskBitmap != null && tattooView != null) {
            try {
                // A rebuild for new bitmaps frees the previous filter and blur first.
                if (processor != null) {
                    processor.release();
                }
                if (effect != null) {
                    effect.release();
                }
                processor = getTattooApp().createRenderScriptFilter(getActivity(), sourceBitmap, maskBitmap);
                // The same output allocation is passed as both input and output, so the blur works
                // in place on the filter result.
                effect    = new BitmapBlur(getActivity(), maskBitmap, processor.getRenderScript(), processor.getOutputAllocation(), processor.getOutputAllocation());

                tattooView.setImages(sourceBitmap, maskBitmap);

                ready = true;

                applyThreshold();
            } catch (RSRuntimeException e) {
                callback.onEffectFailed(this, e);
            }
        }
    }
}

/*
 * Builds the upload form in code and drives one upload. show lays out title, description and tags
 * fields filled from the config, a progress line, and upload and close buttons. The upload button
 * copies the edits back into the config, registers an update listener and starts UploadVideoUtils.
 * That listener shows progress until the config reports finished, then hands vid and mp4url to the
 * page; release unregisters it.
 */
package cn.milalia.uploader.biz.upload;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.BasePresenter;
import cn.milalia.uploader.biz.UploadConfig;
import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public abstract class UploadPresenter extends BasePresenter<UploadActivity> {

    /**
     * Must be set before show or upload runs, since both read and write it.
     */
    protected UploadConfig config;
    private EditText title;
    private EditText description;
    private EditText tags;
    private TextView progress;
    private VideoInfoBase.OnUpdateListener listener;

    public void setConfig(UploadConfig config) {
        this.config = config;
    }

    /** Puts the video's texts and the controls on the page, the two groups in a row of that orientation. */
    protected void show(int orientation) {
        Activity activity = page.getActivity();
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        title = addField(fields, "srec_title", config.getTitle());
        description = addField(fields, "srec_description", config.getDescription());
        tags = addField(fields, "srec_tags", config.getTags());

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        progress = new TextView(activity);
        controls.addView(progress);
        Button upload = new Button(activity);
        upload.setText(getString("srec_upload"));
        upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button keeps a second tap from starting another upload and
                // registering another listener.
                v.setEnabled(false);
                upload();
            }
        });
        controls.addView(upload);
        Button close = new Button(activity);
        close.setText(getString("srec_close"));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                page.finish();
            }
        });
        controls.addView(close);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(orientation);
        // In a horizontal row the fields get zero width with weight 1, so they take all space the
        // controls leave; in a vertical stack they span the full width.
        root.addView(fields, orientation == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(controls);
        activity.setContentView(root);
    }

    private EditText addField(LinearLayout fields, String label, String text) {
        TextView name = new TextView(page.getActivity());
        name.setText(getString(label));
        fields.addView(name);
        EditText field = new EditText(page.getActivity());
        field.setText(text);
        fields.addView(field);
        return field;
    }

    /**
     * Resolves the resource id from its name and formats it with args, as done for the progress
     * text.
     */
    private String getString(String name, Object... args) {
        Activity activity = page.getActivity();
        return activity.getString(ResHelper.getStringRes(activity, name), args);
    }

    /** Saves the edited texts into the config and uploads it; at the end the page finishes with the result. */
    private void upload() {
        config.setTitle(title.getText().toString());
        config.setDescription(description.getText().toString());
        config.setTags(tags.getText().toString());
        // Kept in a field so release can remove this exact listener from the config.
        listener = new VideoInfoBase.OnUpdateListener() {
            public void onUpdate(VideoInfoBase vib) {
                if (config.isFinished()) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("vid", config.getVid());
                    result.put("mp4url", config.getMp4url());
                    page.setResult(result);
                    page.finish();
                } else {
                    progress.setText(getString("srec_upload_progress", config.getProgress()));
                }
            }

            public void onRemove(VideoInfoBase vib) {
            }
        };
        config.addUpdateListener(listener);
        UploadVideoUtils.upload(config, page.getActivity(), false);
    }

    public void release() {
        // Null when upload was never pressed, so there is nothing to remove.
        if (listener != null) {
            config.removeUpdateListener(listener);
        }
    }

}

/*
 * Shows the app's shared image lists in a grid and turns a tap into the start of the crop-and-edit
 * chain run by ImageCenterActivity. Every callback reads the activity's bottom navigation
 * selection to choose between MyApplication.netImageList (links) and
 * MyApplication.favoriteImageList (file paths), so one adapter class serves both tabs and its
 * holders index into whichever list is current. A cloud tap downloads the image into the
 * activity's fileNameDownload before cropping, while a favorite tap crops the file directly. A
 * long press hands the item to the activity's popup menus.
 */
package com.jalmeno.n3;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalmeno.n3.activity.MyApplication;
import com.jalmeno.tools.ImageUtil;
import com.jalmeno.tools.WebUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private ImageCenterActivity imageCenterActivity;
    /**
     * Dialog for the current cloud download; it is assigned on each cloud tap and dismissed from
     * that request's callback.
     */
    private ProgressDialog progressDialog;

    static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            imageView = view.findViewById(R.id.imageViewNetImage);
        }
    }

    /**
     * Keeps the activity, whose navView selection decides which shared MyApplication list each
     * callback below reads.
     */
    public ImageAdapter(List<String> imageList, ImageCenterActivity activity) {
        imageCenterActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_image_display, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab is read at click time, not when the holder is created, so one holder
                // serves whichever list is showing.
                int checkedId = imageCenterActivity.navView.getSelectedItemId();

                if (checkedId == R.id.navigation_cloud) {
                    int position = holder.getAdapterPosition();

                    final String link = MyApplication.netImageList.get(position);
                    // The dialog is indeterminate and not cancelable, so the user waits until the
                    // callback dismisses it.
                    progressDialog = ProgressDialog.show(imageCenterActivity, imageCenterActivity.getString(R.string.please_wait), imageCenterActivity.getString(R.string.loading), true, false, null);
                    // The request starts 400 ms later, after the dialog has been shown.
                    imageCenterActivity.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WebUtil.sendOkHttpRequestAsyn(link, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    progressDialog.dismiss();
                                    imageCenterActivity.show(imageCenterActivity.getString(R.string.load_fail_try_again));
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    progressDialog.dismiss();
                                    // The body is decoded and written to fileNameDownload, and
                                    // that local file's URI, not the link, is handed to the
                                    // cropper.
                                    byte[] bytes = response.body().bytes();
                                    Bitmap bitmap = ImageUtil.BytesToBitmap(bytes);
                                    ImageUtil.SaveBitmap(bitmap, imageCenterActivity.fileNameDownload.getAbsolutePath());
                                    Uri uri = Uri.fromFile(imageCenterActivity.fileNameDownload);
                                    imageCenterActivity.StartCropImageIntent(uri);
                                }
                            });
                        }
                    }, 400);
                }

                if (checkedId == R.id.navigation_favorite) {
                    int position = holder.getAdapterPosition();
                    // Favorites are already local paths, so no download or dialog is needed.
                    String filePath = MyApplication.favoriteImageList.get(position);
                    Uri uri = Uri.fromFile(new File(filePath));
                    imageCenterActivity.StartCropImageIntent(uri);
                }
            }
        });

        holder.view.setLongClickable(true);
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int checkedId = imageCenterActivity.navView.getSelectedItemId();

                if (checkedId == R.id.navigation_cloud) {
                    int position = holder.getAdapterPosition();
                    String link = MyApplication.netImageList.get(position);
                    imageCenterActivity.ShowNetImagePopupMenu(view, link);
                }

                if (checkedId == R.id.navigation_favorite) {
                    int position = holder.getAdapterPosition();
                    String filePath = MyApplication.favoriteImageList.get(position);
                    imageCenterActivity.ShowFavoritePopupMenu(view, filePath);
                }

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide takes both forms: a link string in the cloud tab and a file path string in the
        // favorite tab.
        int checkedId = imageCenterActivity.navView.getSelectedItemId();
        if (checkedId == R.id.navigation_cloud) {
            String link = MyApplication.netImageList.get(position);
            Glide.with(imageCenterActivity).load(link).into(holder.imageView);
        }

        if (checkedId == R.id.navigation_favorite) {
            String filePath = MyApplication.favoriteImageList.get(position);
            Glide.with(imageCenterActivity).load(filePath).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        int checkedId = imageCenterActivity.navView.getSelectedItemId();
        if (checkedId == R.id.navigation_cloud) {
            return MyApplication.netImageList.size();
        }
        if (checkedId == R.id.navigation_favorite) {
            return MyApplication.favoriteImageList.size();
        }
        // Other tabs, such as camera or photo, show an empty grid.
        return 0;
    }

}

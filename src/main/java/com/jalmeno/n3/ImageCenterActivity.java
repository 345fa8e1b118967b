/*
 * Hosts the image picker screen. A bottom navigation switches a three-column grid between
 * downloaded links and a favorites folder, or launches the camera, the gallery picker or a blank
 * text page. Each chosen image runs through a fixed chain of activities, each started for a
 * result: UCrop writes fileEdit_1, Edit_2_Activity follows, the white-edged fileEdit_2 goes to
 * EditImageActivity, which writes fileEdit_3, and Edit_4_Activity ends the chain by finishing this
 * activity with RESULT_OK. Cancelling a step returns to the step before it, and onlyTextEdit
 * changes where that path leads. A FileObserver on the favorites folder keeps
 * MyApplication.favoriteImageList in step with files created or deleted there.
 */
package com.jalmeno.n3;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.n3.activity.MyApplication;
import com.jalmeno.tools.FileUtil;
import com.jalmeno.tools.ImageUtil;
import com.jalmeno.tools.Log;
import com.jalmeno.tools.WebUtil;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImageCenterActivity extends BaseActivity {
    /**
     * Its selected item is also what ImageAdapter reads to decide which list it shows.
     */
    BottomNavigationView navView;
    RecyclerView recyclerView;
    ImageAdapter adapterForNetImage;
    ImageAdapter adapterForFavorite;
    /**
     * Output URI for the camera; it is set when the capture intent is built and read again when
     * the result arrives.
     */
    Uri imageTakenUri;

    /**
     * Request codes. They share one switch with UCrop's constants in onActivityResult, so a
     * clashing value fails to compile.
     */
    final int requestCodeTakePhoto = 1;
    final int requestCodeChoosePhoto = 2;
    final int requestCodeEdit_1 = 5;
    final int requestCodeEdit_2 = 6;
    final int requestCodeEdit_3 = 7;
    final int requestCodeEdit_4 = 8;

    /**
     * Created with the activity, so it posts to the main thread's looper; every delayed launch and
     * request below goes through it.
     */
    Handler handlerDelayPost = new Handler();
    FileObserver fileObserver;

    /**
     * True from the text tab's launch until any crop result. While it is set, an editor cancel
     * returns to the cloud tab and an Edit_4 cancel reopens the blank page.
     */
    boolean onlyTextEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_center);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // fileEdit_1 is assigned later in this method, so these paths and the favorites folder are
        // set up only while it is still null.
        if (fileEdit_1 == null) {
            fileNameCamera = new File(getCacheDir() + "/camera.png");
            fileNameDownload = new File(getCacheDir() + "/download.png");
            favoriteFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/NEJE-Favorite");
            if (!favoriteFolder.exists()) {
                favoriteFolder.mkdir();
            }
        }

        //clear old edit cache files
        File oldCachedImageFolder = new File(getCacheDir() + "/cacheImage");
        if (!oldCachedImageFolder.exists()) {
            oldCachedImageFolder.mkdir();
        }
        // Every file left from an earlier session is removed before new names are made.
        for (File file : oldCachedImageFolder.listFiles()) {
            file.delete();
        }
        //create new cache file for editing
        Random random = new Random();

        // One random suffix per onCreate is shared by all four files; for example, -42 gives
        // edit_1_-42.png through edit_4_-42.png.
        int randomNumber = random.nextInt();
        fileEdit_1 = new File(oldCachedImageFolder + "/edit_1_" + randomNumber + ".png");
        fileEdit_2 = new File(oldCachedImageFolder + "/edit_2_" + randomNumber + ".png");
        fileEdit_3 = new File(oldCachedImageFolder + "/edit_3_" + randomNumber + ".png");
        fileEdit_4 = new File(oldCachedImageFolder + "/edit_4_" + randomNumber + ".png");

        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        //show network image list
        if (MyApplication.netImageList.size() != 0) {
            // The shuffle reorders the shared list in place, and the adapter reads it by position,
            // so the grid shows the new order.
            Collections.shuffle(MyApplication.netImageList);
            adapterForNetImage = new ImageAdapter(MyApplication.netImageList, this);
            recyclerView.setAdapter(adapterForNetImage);
        } else {
            show("Failed to connect to network");
        }

        // The favorites adapter is built now but is attached only when its tab is chosen.
        MyApplication.favoriteImageList = FileUtil.getFilesFromFolderAndOrderByModifyTime(favoriteFolder);
        adapterForFavorite = new ImageAdapter(MyApplication.favoriteImageList, this);

        //listening favorite file change
        fileObserver = new FileObserver(favoriteFolder.getAbsolutePath()) {
            @Override
            public void onEvent(int event, String path) {
                // Masking drops flag bits outside ALL_EVENTS, so the switch matches the plain
                // CREATE and DELETE codes.
                event = event & FileObserver.ALL_EVENTS;
                switch (event) {
                    case FileObserver.CREATE:
                        Log.d("favorite文件创建  path: " + path);
                        // onEvent runs on the observer's own thread, so the change to the list the
                        // adapter reads is posted to the UI thread with its notify. path is a bare
                        // file name, so the full path is rebuilt. New files are appended at the end.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.favoriteImageList.add(favoriteFolder + "/" + path);
                                adapterForFavorite.notifyDataSetChanged();
                            }
                        });
                        break;
                    case FileObserver.DELETE:
                        Log.d("favorite文件被删除  path: " + path);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Removal matches by string equality, so it finds only entries
                                // stored in this same folder + "/" + name form.
                                MyApplication.favoriteImageList.remove(favoriteFolder + "/" + path);
                                adapterForFavorite.notifyDataSetChanged();
                            }
                        });
                        break;
                }
            }
        };
        // Watching runs until onDestroy stops it.
        fileObserver.startWatching();
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true below lets the tapped item become selected; the camera and photo
            // results later move the selection back to cloud.
            switch (item.getItemId()) {
                case R.id.navigation_camera:
                    handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= 24) {
                                imageTakenUri = FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.n3.fileProvider", fileNameCamera);
                            } else {
                                imageTakenUri = Uri.fromFile(fileNameCamera);
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageTakenUri);
                            startActivityForResult(intent, requestCodeTakePhoto);
                        }
                    }, 100);
                    break;

                case R.id.navigation_photo:
                    handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Like the camera, the picker launches after 100 ms, and its result
                            // returns under requestCodeChoosePhoto.
                            Intent intent = new Intent("android.intent.action.PICK");
                            intent.setType("image/*");
                            startActivityForResult(intent, requestCodeChoosePhoto);
                        }
                    }, 100);
                    break;

                case R.id.navigation_cloud:
                    // The tab still switches when the list is empty; the only difference is an
                    // added message.
                    if (MyApplication.netImageList.size() == 0) {
                        showLong("Network failed");
                    }
                    recyclerView.swapAdapter(adapterForNetImage, false);
                    break;

                case R.id.navigation_favorite:
                    if (MyApplication.favoriteImageList.size() == 0) {
                        showLong("No pictures to display");
                    }
                    recyclerView.swapAdapter(adapterForFavorite, false);
                    break;

                case R.id.navigation_text:
                    onlyTextEdit = true;
                    // The 550 by 550 blank page is written once and reused on later visits,
                    // because saving is skipped when the file already exists.
                    final Bitmap bitmap = ImageUtil.CreateBlankBitmap(550, 550);
                    final File file = new File(getCacheDir(), "blank.png");
                    FileUtil.SaveFileIfNotExist(ImageUtil.BitmapToBytes(bitmap), file.getAbsolutePath());
                    handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This joins the chain at the editor step. Output goes to fileEdit_3,
                            // and requestCodeEdit_3 leads on to Edit_4_Activity.
                            EditImageActivity.start(ImageCenterActivity.this, file.getAbsolutePath(), fileEdit_3.getAbsolutePath(), requestCodeEdit_3);
                        }
                    }, 100);
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    public void ShowNetImagePopupMenu(View v, final String link) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.net_image);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addFavorite:
                        // This dialog stays up until the request's callback dismisses it.
                        final ProgressDialog progressDialog_favorite = ProgressDialog.show(ImageCenterActivity.this, "Please Wait", "Loading...", true, false, null);
                        handlerDelayPost.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WebUtil.sendOkHttpRequestAsyn(link, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        progressDialog_favorite.dismiss();
                                        show("Failed, please try again");
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // A non-2xx reply is sent through onFailure, so it gets
                                        // the same dismissal and message as a network error.
                                        if (!response.isSuccessful()) {
                                            onFailure(call, new IOException("HTTP " + response.code()));
                                            return;
                                        }
                                        show("Success");
                                        progressDialog_favorite.dismiss();
                                        byte[] bytes = response.body().bytes();
                                        // The file name comes from the link's hash, so saving the
                                        // same link again reuses one file, and a negative hash
                                        // gives a name like -1234.png. The new file raises CREATE
                                        // in the observer, which adds it to the favorites list.
                                        FileUtil.SaveFile(bytes, favoriteFolder.getAbsolutePath() + "/" + link.hashCode() + ".png");
                                    }
                                });
                            }
                        }, 400);
                        break;
                    case R.id.netImageShare:
                        final ProgressDialog progressDialog_share = ProgressDialog.show(ImageCenterActivity.this, "Please Wait", "Loading...", true, false, null);
                        handlerDelayPost.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WebUtil.sendOkHttpRequestAsyn(link, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        progressDialog_share.dismiss();
                                        show("Share failed");
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (!response.isSuccessful()) {
                                            onFailure(call, new IOException("HTTP " + response.code()));
                                            return;
                                        }
                                        progressDialog_share.dismiss();
                                        // The body is copied into the cache as share.png and
                                        // offered to other apps through the FileProvider content
                                        // URI.
                                        File file = new File(getCacheDir() + "/share.png");
                                        FileUtil.SaveFile(response.body().bytes(), file.getAbsolutePath());
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("image/*");
                                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.n3.fileProvider", file));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }, 400);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    public void ShowFavoritePopupMenu(View view, final String path) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.favorite_image);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.favoriteDelete:
                        File file = new File(path);
                        if (file.exists()) {
                            // Only the file is deleted here; the observer's DELETE handler removes
                            // it from the list and refreshes the grid.
                            file.delete();
                        }
                        break;

                    case R.id.favoriteShare:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        // The favorite file is shared in place through the same FileProvider
                        // authority.
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.n3.fileProvider", new File(path)));
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UCrop.RESULT_ERROR:
                show("Error happened at crop image");
                break;

            case UCrop.REQUEST_CROP:
                // Any crop result ends the text-only flow, so later editor cancels lead back to
                // Edit_2_Activity.
                onlyTextEdit = false;
                if (resultCode == RESULT_OK) {
                    Intent intentEdit = new Intent(ImageCenterActivity.this, Edit_2_Activity.class);
                    // After a successful crop the image is in fileEdit_1, and Edit_2_Activity is
                    // the next step.
                    startActivityForResult(intentEdit, requestCodeEdit_2);
                } else {
                    // A failed crop comes back here with UCrop.RESULT_ERROR as its result code.
                    if (resultCode == UCrop.RESULT_ERROR) show("Error happened at crop image");
                    // A cancelled crop returns the user to the cloud tab.
                    navView.setSelectedItemId(R.id.navigation_cloud);
                }
                break;

            case requestCodeTakePhoto:
                // The selection is reset before the result is checked, so a cancelled capture also
                // lands on the cloud tab.
                navView.setSelectedItemId(R.id.navigation_cloud);
                if (resultCode == RESULT_OK) {
                    StartCropImageIntent(imageTakenUri);
                }
                break;

            case requestCodeChoosePhoto:
                navView.setSelectedItemId(R.id.navigation_cloud);
                if (resultCode == RESULT_OK) {
                    // The picker's result URI is the source handed to the cropper.
                    Uri uri = data.getData();
                    StartCropImageIntent(uri);
                }
                break;

            case requestCodeEdit_2:
                if (resultCode == RESULT_OK) {
                    // fileEdit_2 is decoded, padded with a white edge to the device's pixel width
                    // and height, and written back over itself before the editor opens it.
                    Bitmap bitmap = ImageUtil.getBitmapWhitWhiteEdge(BitmapFactory.decodeFile(fileEdit_2.getAbsolutePath()), device.nejeInfo.sizeInPixel.getWidth(), device.nejeInfo.sizeInPixel.getHeight());
                    ImageUtil.SaveBitmap(bitmap, fileEdit_2.getAbsolutePath());
                    EditImageActivity.start(this, fileEdit_2.getAbsolutePath(), fileEdit_3.getAbsolutePath(), requestCodeEdit_3);
                } else {
                    // Cancelling goes back to cropping the same source, which the last
                    // StartCropImageIntent call recorded.
                    StartCropImageIntent(uriForCropLastTime);
                }
                break;

            case requestCodeEdit_3:
                if (resultCode == RESULT_OK) {
                    // The editor's output is in fileEdit_3, and Edit_4_Activity is the final step.
                    Intent intentEdit = new Intent(ImageCenterActivity.this, Edit_4_Activity.class);
                    startActivityForResult(intentEdit, requestCodeEdit_4);
                } else {
                    // The text-only flow has no crop or Edit_2 step to return to, so the cloud tab
                    // is shown instead.
                    if (onlyTextEdit) {
                        navView.setSelectedItemId(R.id.navigation_cloud);
                    } else {
                        Intent intentEdit = new Intent(ImageCenterActivity.this, Edit_2_Activity.class);
                        startActivityForResult(intentEdit, requestCodeEdit_2);
                    }
                }
                break;

            case requestCodeEdit_4:
                if (resultCode == RESULT_OK) {
                    // Passes success to the activity that started this one and closes the screen.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The editor reopens on its last source: the blank page in the text-only flow.
                    String source = onlyTextEdit ? new File(getCacheDir(), "blank.png").getAbsolutePath() : fileEdit_2.getAbsolutePath();
                    EditImageActivity.start(this, source, fileEdit_3.getAbsolutePath(), requestCodeEdit_3);
                }
                break;
        }
    }

    public void StartCropImageIntent(Uri uri) {
        UCrop.Options options = new UCrop.Options();
        // The crop produces PNG output with a free aspect ratio and no grid lines.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setFreeStyleCropEnabled(true);
        options.setShowCropGrid(false);

        // The crop always writes fileEdit_1, and its result is capped at the device's pixel width
        // and height, so a larger photo is scaled down to fit within them.
        UCrop.of(uri, Uri.fromFile(fileEdit_1))
                .withOptions(options)
                .withMaxResultSize(device.nejeInfo.sizeInPixel.getWidth(), device.nejeInfo.sizeInPixel.getHeight())
                .start(ImageCenterActivity.this);

        // The URI is stored after the crop starts so that a cancel in Edit_2 can crop the same
        // source again.
        uriForCropLastTime = uri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the favorites observer so that no further events post list changes for this
        // activity.
        fileObserver.stopWatching();
    }
}

/*
 * Screen for composing an academic post made of text plus up to nine images. Tapping an image slot
 * stores its index in whichShowed and opens a camera-or-gallery popup. The chosen image comes back
 * through onActivityResult, which decodes it, shows a 65x65 preview, reveals the next slot and
 * uploads the image on a background thread. The server's picture ID is stored in picIDList at that
 * slot's position. The send button posts the encoded text and picIDList on a second thread.
 * uploadPicFinished blocks new picks and sending while an upload is pending, and thread results
 * reach the UI through main-looper handlers.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.R;

public class                AcademicIssue extends Fragment
{

    /**
     * Rebuilt on every slot tap; itemsOnClick dismisses it, so it must be set before any popup
     * item is clicked.
     */
    SelectPicPopupWindow    menuWindow;

    // index (1-9) of the image slot currently being filled
    int     whichShowed = 0;

    /**
     * Builds and runs the send request in uploadStateIssue.
     */
    private AcademicJsonHelper  jsonHelper = new AcademicJsonHelper(this);
    private View                issueView;
    private CustomToast         toast = new CustomToast(this);
    /**
     * Loaded by getCookie before each image upload and sent as the Cookie header; it is empty when
     * nothing is stored.
     */
    private String              cookieStr = "";

    /**
     * Server IDs of uploaded images, where entry n-1 belongs to slot n; the whole list is sent
     * with the post.
     */
    private ArrayList<String>   picIDList = new ArrayList<String>();

    /**
     * Set true after an image upload succeeds, which allows sending a post with no text.
     */
    private boolean             firstImgClickable = false;
    /**
     * False from the moment a picture source is chosen until that upload ends, the pick is
     * cancelled or the image stream fails to open; while false, slot taps and sending are refused
     * with a toast.
     */
    private boolean             uploadPicFinished = true;
    /**
     * True while the content box holds at least one character, which on its own is enough to allow
     * sending.
     */
    private boolean             isTextChanged = false;

    private TextWatcher     textWatcher = new TextWatcher()
    {
        @Override
        public void     afterTextChanged(Editable s)
        {
            EditText    et = (EditText) issueView.findViewById(R.id.et_content);
            int         count = et.getText().length();
            if (count == 0)
                isTextChanged = false;
            else
                isTextChanged = true;
        }

        @Override
        public void     beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
        }

        @Override
        public void     onTextChanged(CharSequence s, int start, int before,
                            int count)
        {
        }
    };


    /**
     * issueView must be assigned first, because every helper called below looks up its views
     * inside it.
     */
    @Override
    public View     onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
    {
        issueView =
            inflater.inflate(R.layout.fragment_academic_issue, container, false);
        createImagePopupWindow();
        createBackBtn();
        issueSendBtn();
        EditText    et = (EditText) issueView.findViewById(R.id.et_content);
        et.addTextChangedListener(textWatcher);
        return (issueView);
    }

    private void        createBackBtn()
    {
        // The back arrow pops this fragment off the back stack without sending anything.
        ImageView   backBtn = (ImageView) issueView.findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void     onClick(View v)
                {
                getFragmentManager().popBackStack();
                }
            });
    }

    private void        createImagePopupWindow()
    {
        // Each of the nine slots gets its own listener that carries the slot's view id.
        popupWindowHelper(R.id.circleImg1);
        popupWindowHelper(R.id.circleImg2);
        popupWindowHelper(R.id.circleImg3);
        popupWindowHelper(R.id.circleImg4);
        popupWindowHelper(R.id.circleImg5);
        popupWindowHelper(R.id.circleImg6);
        popupWindowHelper(R.id.circleImg7);
        popupWindowHelper(R.id.circleImg8);
        popupWindowHelper(R.id.circleImg9);
    }

    private void        issueSendBtn()
    {
        TextView issueSend = (TextView) issueView.findViewById(R.id.sendBtn);
        issueSend.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void     onClick(View v)
                {
                // Example: the text is empty but one image has uploaded, so firstImgClickable is
                // true; if no other upload is pending, the post is sent.
                if (isTextChanged == true || firstImgClickable == true)
                    {
                    if (uploadPicFinished == true)
                        uploadStateIssue();
                    else
                        toast.initToast("图片正在上传");
                    }
                else
                    toast.initToast("请填写学术圈内容");
                }
            });
    }

    private void        popupWindowHelper(final int id)
    {
        // The id is final so that the click listener can compare it later to find the slot number.
        ImageView   img = (ImageView) issueView.findViewById(id);
        img.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                // Only one image may be in flight at a time, because whichShowed and the flag are
                // shared by all slots.
                if (uploadPicFinished == true)
                    {
                    // Maps the tapped view to its slot number 1 to 9, which later picks the temp
                    // file name, the preview view and the picIDList index.
                    if (id == R.id.circleImg1)
                        whichShowed = 1;
                    else if (id == R.id.circleImg2)
                        whichShowed = 2;
                    else if (id == R.id.circleImg3)
                        whichShowed = 3;
                    else if (id == R.id.circleImg4)
                        whichShowed = 4;
                    else if (id == R.id.circleImg5)
                        whichShowed = 5;
                    else if (id == R.id.circleImg6)
                        whichShowed = 6;
                    else if (id == R.id.circleImg7)
                        whichShowed = 7;
                    else if (id == R.id.circleImg8)
                        whichShowed = 8;
                    else if (id == R.id.circleImg9)
                        whichShowed = 9;

                    menuWindow = new SelectPicPopupWindow(getActivity(),
                            itemsOnClick);
                    // The popup is anchored at the bottom centre of the ll_issue layout.
                    menuWindow.showAtLocation(
                            (View) issueView.findViewById(R.id.ll_issue),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                else
                    toast.initToast("正在等待上一张图片上传结束");
                }
            });
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
            {
            menuWindow.dismiss();
            // Set before the picker opens. It is cleared again by onActivityResult on a non-OK
            // result, by the IOException path in onActivityResultHelper, or by the upload
            // handlers.
            uploadPicFinished = false;
            switch (v.getId())
            {
            case R.id.item_popupwindows_camera:
                {
                String  brand = Build.BRAND;

                Log.v("debug", "brand " + brand);
                // On devices whose Build.BRAND equals the checked value, the camera is not started
                // and a toast suggests the gallery instead.
                if (brand.equals("samsung"))
                    toast.initToast("三星手机暂不支持拍照功能,照片可通过相册上传");
                else
                    {
                    Intent          cameraIntent = new
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    final String    path = "/DCIM/Camera/";
                    // Example: slot 3 writes to external storage
                    // /DCIM/Camera/YanjiusengTMP_IMG_3.jpg. cameraHelper rebuilds this same path,
                    // so the two must stay in step.
                    final String    fileName = path + "YanjiusengTMP_IMG_" +
                        whichShowed + ".jpg";
                    Uri     imageUri = Uri.fromFile(new File(Environment.
                                getExternalStorageDirectory(), fileName));
                    // With EXTRA_OUTPUT, the camera writes the full image to that file;
                    // cameraHelper reads the file and never touches the returned intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // Request code 1 means camera and 2 means gallery; onActivityResult dispatches
                    // on these values.
                    startActivityForResult(cameraIntent, 1);
                    }
                break;
                }
            case R.id.item_popupwindows_Photo:
                {
                Intent  pictureIntent =
                    new Intent(Intent.ACTION_PICK);
                pictureIntent.setDataAndType(
                        android.provider.MediaStore.Images.Media.
                        EXTERNAL_CONTENT_URI, "image/*");
                pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(pictureIntent, 2);
                break;
                }
            default:
                break;
            }
            }
        };

    @Override
    public void     onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any non-OK result, such as a cancelled camera or picker, skips processing and unlocks
        // the slots.
        if (resultCode == Activity.RESULT_OK)
            {
            switch (requestCode)
                {
                case 1:
                    {
                    // Each slot passes its own preview view, the following slot to reveal and its
                    // in-progress label; slot 9 passes -1 because no slot follows it.
                    if (whichShowed == 1)
                        cameraHelper(data, R.id.circleImg1, R.id.circleImg2,
                                R.id.imgfinished1);
                    else if (whichShowed == 2)
                        cameraHelper(data, R.id.circleImg2, R.id.circleImg3,
                                R.id.imgfinished2);
                    else if (whichShowed == 3)
                        cameraHelper(data, R.id.circleImg3, R.id.circleImg4,
                                R.id.imgfinished3);
                    else if (whichShowed == 4)
                        cameraHelper(data, R.id.circleImg4, R.id.circleImg5,
                                R.id.imgfinished4);
                    else if (whichShowed == 5)
                        cameraHelper(data, R.id.circleImg5, R.id.circleImg6,
                                R.id.imgfinished5);
                    else if (whichShowed == 6)
                        cameraHelper(data, R.id.circleImg6, R.id.circleImg7,
                                R.id.imgfinished6);
                    else if (whichShowed == 7)
                        cameraHelper(data, R.id.circleImg7, R.id.circleImg8,
                                R.id.imgfinished7);
                    else if (whichShowed == 8)
                        cameraHelper(data, R.id.circleImg8, R.id.circleImg9,
                                R.id.imgfinished8);
                    else if (whichShowed == 9)
                        cameraHelper(data, R.id.circleImg9, -1,
                                R.id.imgfinished9);
                break;
                    }
                case 2:
                    {
                    // Same slot mapping as the camera branch, but the image is read from the
                    // returned URI.
                    if (whichShowed == 1)
                        onActivityResultHelper(data, R.id.circleImg1,
                                R.id.circleImg2, R.id.imgfinished1);
                    else if (whichShowed == 2)
                        onActivityResultHelper(data, R.id.circleImg2,
                                R.id.circleImg3, R.id.imgfinished2);
                    else if (whichShowed == 3)
                        onActivityResultHelper(data, R.id.circleImg3,
                                R.id.circleImg4, R.id.imgfinished3);
                    else if (whichShowed == 4)
                        onActivityResultHelper(data, R.id.circleImg4,
                                R.id.circleImg5, R.id.imgfinished4);
                    else if (whichShowed == 5)
                        onActivityResultHelper(data, R.id.circleImg5,
                                R.id.circleImg6, R.id.imgfinished5);
                    else if (whichShowed == 6)
                        onActivityResultHelper(data, R.id.circleImg6,
                                R.id.circleImg7, R.id.imgfinished6);
                    else if (whichShowed == 7)
                        onActivityResultHelper(data, R.id.circleImg7,
                                R.id.circleImg8, R.id.imgfinished7);
                    else if (whichShowed == 8)
                        onActivityResultHelper(data, R.id.circleImg8,
                                R.id.circleImg9, R.id.imgfinished8);
                    else if (whichShowed == 9)
                        onActivityResultHelper(data, R.id.circleImg9, -1,
                                               R.id.imgfinished9);
                    break;
                    }
                default:
                break;
                }
            }
        else
            uploadPicFinished = true;
    }

    /**
     * Decodes the photo at a quarter of each side (a 4000x3000 file becomes 1000x750) and rotates
     * it by its EXIF angle for upload. The preview is built separately from the unrotated decode.
     */
    private void        cameraHelper(Intent data, int targetID, int nextID,
                            int imgfinishedID)
    {
        BitmapFactory.Options   opts = new BitmapFactory.Options();
        opts.inSampleSize = 4;
        opts.inPurgeable = true;
        opts.inJustDecodeBounds = false;
        Bitmap  thumbnail = BitmapFactory.decodeFile(Environment.
                getExternalStorageDirectory() + "/DCIM/Camera/" +
                "YanjiusengTMP_IMG_" + whichShowed + ".jpg", opts);
        int     degree = getBitmapDegree(Environment.
                getExternalStorageDirectory() + "/DCIM/Camera/" +
                "YanjiusengTMP_IMG_" + whichShowed + ".jpg");
        Matrix  rotateMatrix = new Matrix();
        rotateMatrix.postRotate(degree);
        Bitmap  rotatedThumbnail = Bitmap.createBitmap(thumbnail, 0, 0,
                thumbnail.getWidth(), thumbnail.getHeight(), rotateMatrix, true);
        TextView    tv_imgfinished =
            (TextView) issueView.findViewById(imgfinishedID);
        // The label stays visible until the upload handler hides it on success.
        tv_imgfinished.setVisibility(TextView.VISIBLE);
        // The upload starts on its own thread before the preview is built, so the two run
        // concurrently.
        uploadBitmap(rotatedThumbnail, targetID, nextID, imgfinishedID);
        int     width = thumbnail.getWidth();
        int     height = thumbnail.getHeight();
        int     newWidth = 65;
        int     newHeight = 65;

        // Example: 1000x750 gives scales of 0.065 and about 0.0867, producing 65x65 whatever the
        // aspect ratio; rotating after scaling keeps the preview square.
        float   scaleWidth = ((float) newWidth) / width;
        float   scaleHeight = ((float) newHeight) / height;
        Matrix          matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(degree);
        Bitmap  resizedBitmap = Bitmap.createBitmap(thumbnail, 0, 0,
                width, height, matrix, true);
        ImageView   imageView = (ImageView) issueView.findViewById(targetID);
        imageView.setImageBitmap(resizedBitmap);
        // -1 marks the last slot, which has no next view to reveal.
        if (nextID != -1)
            {
            ImageView   nextView = (ImageView) issueView.findViewById(nextID);
            nextView.setVisibility(ImageView.VISIBLE);
            }
    }

    /**
     * Gallery result: the image comes from data's URI and gets no EXIF rotation. If the stream
     * cannot be opened, the slot and label stay unchanged, no upload starts and the pending-upload
     * flag is cleared as for a cancelled pick.
     */
    private void        onActivityResultHelper(Intent data, int targetID,
                            int nextID, int imgfinishedID)
    {
        Uri     uri = data.getData();
        Log.v("debug", "imageUri " + uri.toString());
        ContentResolver cr = getActivity().getContentResolver();

        try
            {
            BitmapFactory.Options   opts = new BitmapFactory.Options();
            // Decodes at a third of each side, e.g. 3000x2400 becomes 1000x800; this is coarser
            // than the camera path's factor of 4.
            opts.inSampleSize = 3;
            opts.inPurgeable = true;
            opts.inJustDecodeBounds = false;
            // Opening the URI can throw IOException, which skips every UI change and the upload
            // below.
            InputStream imageStream = cr.openInputStream(uri);
            Bitmap  faceBitmap =
                BitmapFactory.decodeStream(imageStream, null, opts);
            imageStream.close();
            TextView    tv_imgfinished =
                (TextView) issueView.findViewById(imgfinishedID);
            tv_imgfinished.setVisibility(TextView.VISIBLE);
            // The decoded bitmap is uploaded as is, with no orientation correction.
            uploadBitmap(faceBitmap, targetID, nextID, imgfinishedID);
            int     width = faceBitmap.getWidth();
            int     height = faceBitmap.getHeight();
            int     newWidth = 65;
            int     newHeight = 65;

            float   scaleWidth = ((float) newWidth) / width;
            float   scaleHeight = ((float) newHeight) / height;
            Matrix  matrix = new Matrix();
            // Only scaling is applied here, so a gallery preview is always 65x65 and never
            // rotated.
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap  resizedBitmap =
                Bitmap.createBitmap(faceBitmap, 0, 0, width, height, matrix, true);
            ImageView   imageView = (ImageView) issueView.findViewById(targetID);
            imageView.setImageBitmap(resizedBitmap);
            if (nextID != -1)
                {
                ImageView   nextView = (ImageView) issueView.findViewById(nextID);
                nextView.setVisibility(ImageView.VISIBLE);
                }
            }
        catch (IOException e)
            {
            Log.e("Exception", e.getMessage(), e);
            uploadPicFinished = true;
            }
    }

    /**
     * Converts the file's EXIF orientation into a clockwise angle of 90, 180 or 270. Any other
     * value, including mirrored orientations, a missing tag or an unreadable file, yields 0.
     */
    private int         getBitmapDegree(String path)
    {
        int     degree = 0;

        try
            {
            ExifInterface   exifInterface = new ExifInterface(path);
            int             orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
                {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
                }
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }
        return (degree);
    }

    /**
     * Sends the post on a background thread and reports back by message code. 1 means success and
     * closes the screen, 2 means the user is not logged in, -1 means the reply was not valid JSON,
     * and 3 means the server returned fail.
     */
    private void        uploadStateIssue()
    {
        final Handler   handler = new Handler(getActivity().getMainLooper())
            {
                @Override
                public void     handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    if (msg.what == 1)
                        {
                        toast.initToast("发送成功");
                        getFragmentManager().popBackStack();
                        }
                    else if (msg.what == 2)
                        toast.initToast("请登录学术圈");
                    else if (msg.what == -1)
                        toast.initToast("请检查网络连接");
                    else if ((msg.what == 3) || (msg.what < 0))
                        toast.initToast("搜索失败");
                }
            };

        new Thread(new Runnable()
            {
            @Override
            public void run()
                {
                // what starts at 0, so an unrecognised returnType matches no handler branch and
                // shows no toast.
                Message     message = new Message();
                String      targetUrl = getResources().getString(R.string.webSite);
                targetUrl = targetUrl + "/appcontroller/postAcademic";

                EditText    et = (EditText) issueView.findViewById(R.id.et_content);
                // The text is percent-encoded before being handed to the helper together with the
                // current picture IDs.
                String      content = Uri.encode(et.getText().toString());
                String      result = jsonHelper.getIssuePOSTString(targetUrl,
                                            content, picIDList);
                try
                {
                    JSONObject      jobject = new JSONObject(result);
                    // get throws JSONException when the key is absent, which also leads to code
                    // -1.
                    String          returnType = jobject.get("returnType").toString();

                    if (returnType.equals("success"))
                        message.what = 1;
                    else if (returnType.equals("notLogin"))
                        message.what = 2;
                    else if (returnType.equals("fail"))
                        message.what = 3;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    message.what = -1;
                }
                handler.sendMessage(message);
                }
            }).start();
    }

    /**
     * Reads the stored session cookie from the private cookieStore preferences, falling back to an
     * empty string.
     */
    private void        getCookie()
    {
        SharedPreferences   cookieStore =
            getActivity().getSharedPreferences("cookieStore",
                    Activity.MODE_PRIVATE);
        cookieStr = cookieStore.getString("cookie", "");
    }

    /**
     * Uploads one image as a multipart field named item_pic with file name temp.png and the stored
     * cookie. It then parses the first line of the reply as JSON, and on success records the
     * returned ID for the current slot.
     */
    public void uploadBitmap(final Bitmap pic, final int targetID,
            final int nextID,final int imgfinishedID)
    {

        final Handler   handler = new Handler(getActivity().getMainLooper())
            {
                @Override
                public void     handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    // Code 1 turns the send button white, enables it and marks that an image
                    // exists, so a post with no text is allowed. It then hides this slot's
                    // in-progress label.
                    if (msg.what == 1)
                        {
                        if (issueView != null)
                            {
                            TextView    issueSend =
                                (TextView) issueView.findViewById(R.id.sendBtn);
                            issueSend.setTextColor(getResources().getColor(R.color.white));
                            issueSend.setClickable(true);
                            firstImgClickable = true;
                            TextView    tv_imgfinished = (TextView) issueView.
                            findViewById(imgfinishedID);
                            tv_imgfinished.setVisibility(TextView.GONE);
                            }
                        }
                    else if (msg.what == 2)
                        {
                        // Code 2 unlocks the slots; the toast is shown only while the fragment is
                        // still attached to an activity.
                        uploadPicFinished = true;
                        if (getActivity() != null)
                            toast.initToast("上传学术圈图片失败");
                        }
                }
            };

        new Thread(new Runnable()
            {
            @Override
            public void run()
                {
                Message message = new Message();
                try
                {
                    // Reloaded on every upload so that the latest stored cookie is used.
                    getCookie();
                    HttpClient  httpClient = new DefaultHttpClient();
                    HttpContext localContext = new BasicHttpContext();
                    String      targetUrl = getResources().getString(R.string.webSite);
                    targetUrl = targetUrl + "/appcontroller/postAcademicPic";

                    HttpPost    httpPost = new HttpPost(targetUrl);
                    httpPost.setHeader("Cookie", cookieStr);
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.
                                                BROWSER_COMPATIBLE);
                    ByteArrayOutputStream   bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect and the full
                    // decoded bitmap is sent.
                    pic.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[]  data = bos.toByteArray();
                    entity.addPart("item_pic", new
                            ByteArrayBody(data, "temp.png"));
                    httpPost.setEntity(entity);
                    HttpResponse        response = httpClient.execute(httpPost,localContext);
                    BufferedReader      reader = new BufferedReader(new
                                            InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    String      sResponse = reader.readLine();
                    reader.close();
                    // The connection manager is shut down once the single reply line has been
                    // read.
                    httpClient.getConnectionManager().shutdown();
                    Log.v("debug", "sResponse " + sResponse.toString());
                    // Defaults to failure, so a non-success reply or unparseable JSON reports code
                    // 2.
                    message.what = 2;
                    try
                    {
                        JSONObject  object = new JSONObject(sResponse);
                        String      returnType = object.get("returnType").toString();

                        if (returnType.equals("success"))
                            {
                            // Example: slot 4 with three stored IDs appends at index 3, while
                            // re-picking slot 1 with three IDs overwrites index 0.
                            String  picID = object.get("data").toString();
                            Log.v("debug", "picID " + picID);
                            // replace the id of a re-picked slot, otherwise append
                            if (whichShowed <= picIDList.size())
                                picIDList.set(whichShowed - 1, picID);
                            else
                                picIDList.add(picID);
                            // Only a success reply clears the pending flag here and sends code 1;
                            // any other reply sends code 2.
                            uploadPicFinished = true;
                            message.what = 1;
                            }
                    }
                    catch (JSONException e)
                        {
                        e.printStackTrace();
                        }
                    handler.sendMessage(message);
                }
                catch (Exception e)
                {
                    Log.v("myApp", "Some error came up");
                    // Any exception, such as a network error or a missing reply line, is reported
                    // as upload failure.
                    message.what = 2;
                    handler.sendMessage(message);
                }
                }
            }).start();
    }
}

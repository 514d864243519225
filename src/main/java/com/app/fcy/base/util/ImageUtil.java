/*
 * Loads images into views through Glide, writes bitmaps to files, and reads files and assets back
 * into bytes or bitmaps. It also shrinks bitmaps to fit inside a square pixel bound. The methods
 * are independent static helpers that share no state; compress logs each scaled result through
 * log, and the file writers choose JPEG or PNG by target. Most failures are printed and turned
 * into null or false returns instead of being thrown.
 */
package com.app.fcy.base.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.app.fcy.R;
import com.app.fcy.base.util.helper.GlideCircleTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("all")
public class ImageUtil {

    /**
     * 加载图片
     *
     * @param img
     * @param url
     */
    public static void loadImg(ImageView img, String url) {
        // DiskCacheStrategy.ALL keeps both the downloaded source and the resized result on disk,
        // so later loads of the same url can skip the network.
        Glide.with(img.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(img);
    }

    /**
     * 加载圆形图片
     *
     * @param img
     * @param url
     */
    public static void loadRoundImg(ImageView img, String url) {
        // The circle transform is applied before display; if loading fails, the launcher icon is
        // shown instead.
        Glide.with(img.getContext()).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new GlideCircleTransform(img.getContext()))// 图像将被缓存在磁盘中
                .error(R.mipmap.ic_launcher).into(img);
    }


    /**
     * 保存文件
     *
     * @param bm
     * @param fileName
     */
    public static String saveFile(Bitmap bm, String fileName) {
        // Always writes under DCIM/Camera on external storage and creates that folder first. The
        // image is saved as a quality-100 JPEG whatever the file name's extension. Returns the
        // absolute path, or null only when the file cannot be opened.
        String path = Environment.getExternalStorageDirectory().toString();
        File dirFile = new File(path + "/DCIM/Camera/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(path + "/DCIM/Camera/" + fileName);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        try {
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myCaptureFile.getAbsolutePath();
    }

    /**
     * Writes PNG unless the name ends in .jpg in any letter case, so a .jpeg name still gets PNG
     * data. If closing the stream throws in finally, false replaces the true returned inside try.
     */
    public static boolean saveFile(Bitmap bm, File file) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            String name = file.getName();
            if (name != null && name.toLowerCase().endsWith(".jpg")) {
                format = Bitmap.CompressFormat.JPEG;
            }
            bm.compress(format, 100, bos);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }



    /**
     * 获取文件的字节数组
     */
    public static byte[] getBytes(File file) {
        // Reads the whole file into memory in 1000-byte chunks; returns null when the file is
        // missing or a read fails, so callers must handle null.
        FileInputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            is = new FileInputStream(file);
            bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int len = -1;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            is.close();
            bos.close();
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 打印bitmap信息
     */
    public static void log(Bitmap bmp) {
        String logTag = "img";
        // A null or recycled bitmap is logged as such instead of measured, because its size cannot
        // be read.
        if (bmp == null || bmp.isRecycled()) {
            MLog.e(logTag, "img is null or recycled");
            return;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float size = bmp.getByteCount();
        String unit = "KB";
        // Size is shown in KB and switches to M from 1024 KB upward; a 1000×1000 ARGB_8888 bitmap
        // is 4000000 bytes, logged as 3.81M.
        size = size / 1024f;
        if (size >= 1024f) {
            unit = "M";
            size = size / 1024f;
        }
        String msg = String.format("w:%d,h:%d,size:%.2f%s", w, h, size, unit);
        MLog.e(logTag, msg);
    }

    /**
     * 按比例缩放到指定像素尺寸以内
     *
     * @param img
     * @param targetSize 指定大小
     * @return
     */
    public static Bitmap compress(Bitmap img, int targetSize) {
        long time = System.currentTimeMillis();
        float wid = img.getWidth();
        float hei = img.getHeight();
        Bitmap bmp = null;
        // When neither side exceeds targetSize, a copy made by createBitmap is returned at its
        // original size.
        if (wid <= targetSize && hei <= targetSize) {
            //图片不比目标size大，就不压缩

            bmp = Bitmap.createBitmap(img);
        } else {
            //1.根据目标 计算缩放比例
            float scale1 = targetSize / wid;
            float scale2 = targetSize / hei;
            // Taking the smaller scale keeps the aspect ratio and fits both sides: 4000×3000 with
            // target 1000 gives 0.25 and 0.333, so the scale is 0.25 and the result is 1000×750.
            float scale = Math.min(scale1, scale2);
            int w = (int) (scale * wid);
            int h = (int) (scale * hei);
            //生成新图bmp
            bmp = Bitmap.createScaledBitmap(img, w, h, false);

            MLog.e("comppress", ("time:" + (System.currentTimeMillis() - time) + ";"));
            log(bmp);
        }
        return bmp;
    }

    /***
     * 直接加载并压缩本地路径图片
     * @param imgPath 本地路径
     * @param targetSize  目标尺寸
     * @return
     */
    public static Bitmap compressFromPath(String imgPath, int targetSize) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds into options and allocates no pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        float wid = options.outWidth;
        float hei = options.outHeight;

        if (wid > targetSize || hei > targetSize) {
            //获得实际宽高 （原始宽高），计算压缩比例
            int ratioW = Math.round(wid / targetSize);
            int ratioH = Math.round(hei / targetSize);
            // Ratios are rounded and the smaller one is used, so the result can stay above
            // targetSize. 4000×3000 with target 1000 gives 4 and 3, so inSampleSize is 3. A width
            // of 1400 gives ratio 1, which means no reduction.
            options.inSampleSize = Math.min(ratioH, ratioW);
        }

        // Must be reset so the second pass returns a real bitmap instead of only filling in
        // bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imgPath, options);

    }

    /**
     * 加载Asset目录下的图片
     *
     * @param context
     * @param dir
     * @return
     */
    public static Bitmap bitmapFromAssets(Context context, String dir) {
        AssetManager am = context.getAssets();
        Bitmap bitmap = null;
        try {
            // dir is a path relative to the assets folder; an IOException from opening it leaves
            // the result null.
            InputStream in = am.open(dir);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * 加载Asset目录下的图片（scale 参数当前未使用）
     *
     * @param context 环境
     * @param dir     目录
     * @param scale   缩小宽高的倍数
     * @return
     */
    public static Bitmap bitmapFromAssetsWithRate(Context context, String dir, float scale) {
        BitmapFactory.Options options;
        AssetManager am = context.getAssets();
        Bitmap bitmap = null;
        try {
            options = new BitmapFactory.Options();
            InputStream in = am.open(dir);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}

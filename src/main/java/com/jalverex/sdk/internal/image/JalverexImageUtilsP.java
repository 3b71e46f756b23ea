/*
 * Decodes an image with ImageDecoder on Android P and later, from the bytes of a stream when one
 * is given and otherwise from the file at imagePath. The stream is read fully into memory and
 * closed before decoding. Once the header is known, a power-of-two sample size from
 * JalverexImageUtils scales the decode toward 1500 by 1500. Returns null without a context or when
 * decoding throws IOException.
 */
package com.jalverex.sdk.internal.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PointF;
import android.os.Build;
import android.util.Size;

import com.jalverex.sdk.Jalverex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class JalverexImageUtilsP {

    @TargetApi(Build.VERSION_CODES.P)
    static Bitmap decodeImage_afterP(InputStream is, String imagePath) {
        Context context = Jalverex.getContext();
        if (context != null) {
            ImageDecoder.Source source;
            if (is != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                try {
                    int l;
                    // A read error stops the copy, and whatever bytes were read by then are still
                    // decoded.
                    while ((l = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, l);
                    }
                    baos.flush();
                } catch (IOException e) {
                } finally {
                    JalverexImageUtils.closeInputStream(is);
                }
                source = ImageDecoder.createSource(ByteBuffer.wrap(baos.toByteArray()));
            } else {
                // Only reached with a null stream, so imagePath must then name a readable file.
                source = ImageDecoder.createSource(new File(imagePath));
            }
            try {
                ImageDecoder.OnHeaderDecodedListener headerListener = new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
                        Size size = imageInfo.getSize();
                        float maxHeight = 1500;
                        float maxWidth = 1500;
                        PointF maxPoint = JalverexImageUtils.getImageMaxSize(size.getWidth(), size.getHeight(), maxWidth, maxHeight);
                        // Because the sample size is a power of two, the result can stay above the
                        // bound: 6000x4000 fits to 1500x1000, gives sample 2 and decodes at about
                        // 3000x2000.
                        int scale = JalverexImageUtils.calculateInSampleSize(size.getWidth(), size.getHeight(), (int) maxPoint.x, (int) maxPoint.y);
                        imageDecoder.setTargetSampleSize(scale);
                    }
                };
                return ImageDecoder.decodeBitmap(source, headerListener);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}

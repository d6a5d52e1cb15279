/*
 * Uses ZXing to encode text as a barcode image returned as a PNG data URI, and to decode such URIs
 * back into text and format. Results travel through VariantHolder out-parameters. Each method
 * returns false instead of throwing, placing error text in exceptionHolder.
 */
package com.jalratro.workbench.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.ImageCoderHome;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

public class ImageCoderWaiter implements ImageCoderHome {
    public ImageCoderWaiter() {
    }

    /**
     * format must be an exact BarcodeFormat constant name, because valueOf is case-sensitive;
     * otherwise the thrown exception becomes a false result. On success uriHolder holds
     * "data:image/png;base64," followed by the PNG bytes.
     */
    @Override
    public boolean code(String format, String text, int width, int height,
                        VariantHolder<String> uriHolder, VariantHolder<String> exceptionHolder) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            Writer writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(
                    text, BarcodeFormat.valueOf(format), width, height, hints);
            BufferedImage img = MatrixToImageWriter.toBufferedImage(matrix);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", baos);
            Base64 base64 = new Base64();
            uriHolder.value = "data:image/png;base64," + base64.encodeToString(baos.toByteArray());
            return true;
        } catch(Exception ex) {
            exceptionHolder.value = ex.getMessage();
            return false;
        }
    }

    /**
     * formatHolder is both input and output. On entry it may list semicolon-separated format names
     * that limit the search; on success it is overwritten with the detected format name.
     */
    @Override
    public boolean decode(String uri, VariantHolder<String> formatHolder,
                          VariantHolder<String> textHolder, VariantHolder<String> exceptionHolder) {
        try {
            // 22 is the length of the "data:image/png;base64," prefix that code writes, so a URI
            // carrying no payload after that prefix is rejected.
            if(uri.length() <= 22) throw new IllegalArgumentException();
            ArrayList<BarcodeFormat> formatList = null;
            if(formatHolder.value != null && formatHolder.value.length() > 0) {
                formatList = new ArrayList<>();
                String[] formatStrings = formatHolder.value.split(";");
                for(String formatString : formatStrings) {
                    // Names are trimmed and matched without regard to case. Unknown names are
                    // dropped, and a repeated name is added once per occurrence.
                    formatString = formatString.trim().toUpperCase();
                    for(BarcodeFormat format : BarcodeFormat.values()) {
                        if(format.name().equalsIgnoreCase(formatString))
                            formatList.add(format);
                    }
                }
                // 没有可识别的格式时不限定格式
                if(formatList.size() == 0) {
                    formatList = null;
                }
            }
            Base64 base64 = new Base64();
            // The payload starts just after "base64," (7 characters) when that marker is present;
            // otherwise the whole string is treated as base64.
            int marker = uri.indexOf("base64,");
            if(marker >= 0) marker += 7;
            else marker = 0;
            byte[] imgBytes = base64.decode(uri.substring(marker));
            // ImageIO.read returns null for bytes it cannot read as an image, so the next
            // constructor fails and control lands in the catch block.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(imgBytes));
            LuminanceSource source = new BufferedImageLuminanceSource(img);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Reader reader = new MultiFormatReader();
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            // Without this hint the reader tries every format it supports.
            if(formatList != null) hints.put(DecodeHintType.POSSIBLE_FORMATS, formatList);
            // If no barcode is found, the reader throws, and the method reports failure through
            // exceptionHolder.
            Result result = reader.decode(bitmap, hints);
            formatHolder.value = result.getBarcodeFormat().name();
            textHolder.value = result.getText();
            return true;
        } catch(Exception ex) {
            ExceptionFormat.format(ex, exceptionHolder);
            return false;
        }
    }
}

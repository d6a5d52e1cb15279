/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws QR codes with ZXing.
 */
public class ZxingUtils {

	private static Logger log = LoggerFactory.getLogger(ZxingUtils.class);

	/**
	 * Writes contents as a width x width PNG QR code to imgPath and returns the file, or null
	 * when the code cannot be drawn or written.
	 */
	public static File getQRCodeImge(String contents, int width, String imgPath) {
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, width, hints);
			File file = new File(imgPath);
			MatrixToImageWriter.writeToPath(matrix, "png", file.toPath());
			return file;
		} catch (Exception e) {
			log.error("getQRCodeImge: cannot write QR code to " + imgPath, e);
			return null;
		}
	}
}

/*
 * Spells a decimal amount in words built from resource strings, after rounding it to two decimal
 * places. The Res bundle beside this class supplies ten digit words, fifteen position units listed
 * from the lowest position upward, and the zero, end and negative words. toChinese emits one digit
 * word and one unit for every position, then collapses runs of zeros with the replacement table.
 */
package com.jalratro.workbench.util;

import java.math.BigDecimal;
import java.util.ResourceBundle;

/**
 * 钱数格式化工具类。
 * 
 */
public class MoneyFormatter {
	/**
	 * Loaded when the class initialises; a missing bundle or key makes that initialisation fail.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle(MoneyFormatter.class.getPackage().getName() + ".Res");

	private static String[] digits = { bundle.getString("CN_MONEY_0"),
			bundle.getString("CN_MONEY_1"), bundle.getString("CN_MONEY_2"),
			bundle.getString("CN_MONEY_3"), bundle.getString("CN_MONEY_4"),
			bundle.getString("CN_MONEY_5"), bundle.getString("CN_MONEY_6"),
			bundle.getString("CN_MONEY_7"), bundle.getString("CN_MONEY_8"),
			bundle.getString("CN_MONEY_9") };

	private static String[] units = { bundle.getString("CN_MONEY_POS_B2"),
			bundle.getString("CN_MONEY_POS_B1"),
			bundle.getString("CN_MONEY_POS_0"),
			bundle.getString("CN_MONEY_POS_1"),
			bundle.getString("CN_MONEY_POS_2"),
			bundle.getString("CN_MONEY_POS_3"),
			bundle.getString("CN_MONEY_POS_4"),
			bundle.getString("CN_MONEY_POS_5"),
			bundle.getString("CN_MONEY_POS_6"),
			bundle.getString("CN_MONEY_POS_7"),
			bundle.getString("CN_MONEY_POS_8"),
			bundle.getString("CN_MONEY_POS_9"),
			bundle.getString("CN_MONEY_POS_10"),
			bundle.getString("CN_MONEY_POS_11"),
			bundle.getString("CN_MONEY_POS_12") };

	/**
	 * Pairs of pattern and replacement, applied in this order with replaceAll, so each pattern is
	 * a regular expression. The zero-zero pair appears twice because one pass over three zeros
	 * leaves two.
	 */
	private static String[][] replacements = {
			{ bundle.getString("CN_MONEY_0")
					+ bundle.getString("CN_MONEY_POS_3"),
					bundle.getString("CN_MONEY_0") },
			{ bundle.getString("CN_MONEY_0")
					+ bundle.getString("CN_MONEY_POS_2"),
					bundle.getString("CN_MONEY_0") },
			{ bundle.getString("CN_MONEY_0")
					+ bundle.getString("CN_MONEY_POS_1"),
					bundle.getString("CN_MONEY_0") },
			{ bundle.getString("CN_MONEY_0")
					+ bundle.getString("CN_MONEY_POS_B1"),
					bundle.getString("CN_MONEY_0") },
			{
					bundle.getString("CN_MONEY_0")
							+ bundle.getString("CN_MONEY_POS_B2"),
					bundle.getString("CN_MONEY_END") },
			{ bundle.getString("CN_MONEY_0") + bundle.getString("CN_MONEY_0"),
					bundle.getString("CN_MONEY_0") },
			{ bundle.getString("CN_MONEY_0") + bundle.getString("CN_MONEY_0"),
					bundle.getString("CN_MONEY_0") },
			{
					bundle.getString("CN_MONEY_0")
							+ bundle.getString("CN_MONEY_POS_8"),
					bundle.getString("CN_MONEY_POS_8") },
			{
					bundle.getString("CN_MONEY_0")
							+ bundle.getString("CN_MONEY_POS_4"),
					bundle.getString("CN_MONEY_POS_4") },
			{
					bundle.getString("CN_MONEY_0")
							+ bundle.getString("CN_MONEY_POS_0"),
					bundle.getString("CN_MONEY_POS_0") },
			{
					bundle.getString("CN_MONEY_POS_8")
							+ bundle.getString("CN_MONEY_POS_4"),
					bundle.getString("CN_MONEY_POS_8") },
			{ bundle.getString("CN_MONEY_0") + bundle.getString("CN_MONEY_END"),
					bundle.getString("CN_MONEY_END") } };

	/**
	 * 返回数字的中文大写形式。
	 * 
	 * @param value
	 *            需要进行处理的数字
	 * @return 中文大写形式
	 */
	public static String toChinese(BigDecimal value) {
		// Scaling by 100 with half-up rounding works in cents: 12.345 becomes 1235, and 0.004
		// becomes 0, which returns the zero word.
		long amount = value.movePointRight(2).setScale(0,
				BigDecimal.ROUND_HALF_UP).longValue();
		if (amount == 0) {
			return bundle.getString("CN_MONEY_ZERO");
		}
		boolean isNegative = false;
		if (amount < 0) {
			isNegative = true;
			amount = -amount;
		}
		String result = "";
		// Digits are taken lowest first, so units[0] (CN_MONEY_POS_B2) marks the lowest position
		// and units[2] (CN_MONEY_POS_0) the first integer digit; at most fifteen positions are
		// written. Example: 1205 cents gives digit 1 with POS_1, 2 with POS_0, 0 with POS_B1 and 5
		// with POS_B2, and the table then turns the zero plus POS_B1 into a single zero.
		for (int i = 0; amount > 0 && i < units.length; i++) {
			int digit = (int) (amount % 10);
			amount = amount / 10;
			result = digits[digit] + units[i] + result;
		}
		for (int i = 0; i < replacements.length; i++) {
			result = result.replaceAll(replacements[i][0], replacements[i][1]);
		}
		// The sign word is added after the replacements, so no pattern can touch it.
		if (isNegative) {
			result = bundle.getString("CN_MONEY_NEGATIVE") + result;
		}
		return result;
	}
}

/*
 * Enumerates the codes from a start code to an end code that share a prefix and end in same-width
 * numbers, returning one per fetch. fetchIndex is the cursor and reset rewinds it. Ranges that
 * can't be expanded count as two codes, the start and then the end.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.StringUtilities;

public class CodeInRangeGenerator {

	private String startCode;
	
	private String endCode;
	
	private int fetchIndex;
	
	private int rangeSize;
	
	private String prefix;
	
	private int startNumber;
	
	private int endNumber;
	
	private int digitCount;
	
	/**
	 * The prefix ends at the first differing character and the rest must be digits in both codes;
	 * e.g. "AB007" to "AB012" gives prefix "AB0", width 2, numbers 7..12 and size 6. Different
	 * lengths, non-digits or a start above the end give size 2.
	 */
	public CodeInRangeGenerator(String startCode, String endCode) {
	  this.startCode = startCode;
	  this.endCode = endCode;
	  rangeSize = 0;
	  fetchIndex = 0;
	  if (startCode.equals(endCode)) {
	    rangeSize = 1;
	  } else {
	    if (startCode.length() == endCode.length()) {
	      int diff = 0;
	      for (int i = 0; i < startCode.length(); i++) {
	        if (startCode.charAt(i) != endCode.charAt(i)) {
	          diff = i;
	          break;
	        }
	      }
	      prefix = startCode.substring(0, diff);
	      digitCount = startCode.length() - diff;
	      for (int i = diff; i < startCode.length(); i++) {
	        if (!Character.isDigit(startCode.charAt(i)) ||
	            !Character.isDigit(endCode.charAt(i))) {
	          rangeSize = 2;
	          break;
	        }
	      }
	      if (rangeSize == 0) {
	        startNumber = Integer.parseInt(startCode.substring(diff,
	            startCode.length()));
	        endNumber = Integer.parseInt(endCode.substring(diff, endCode.length()));
	        if (startNumber > endNumber) {
	          rangeSize = 2;
	        } else {
	          rangeSize = endNumber - startNumber + 1;
	        }
	      }
	    } else {
	      rangeSize = 2;
	    }
	  }
	}
	
	/**
	 * Middle codes are the prefix plus startNumber+fetchIndex, zero-padded to digitCount, so the
	 * fourth fetch in the example gives "AB010". Returns null once all rangeSize codes have been
	 * given.
	 */
	public String fetch() {
	  if (fetchIndex >= rangeSize) {
	    return null;
	  }
	  String r = null;
	  if (fetchIndex == 0) {
	    r = startCode;
	  } else if (fetchIndex == rangeSize - 1) {
	    r = endCode;
	  } else {
	    String s = StringUtilities.stringOfChar('0', digitCount) +
	        Integer.toString(startNumber + fetchIndex);
	    r = prefix + s.substring(s.length() - digitCount, s.length());
	  }
	  fetchIndex++;
	  return r;
	}
	
	public void reset() {
	  fetchIndex = 0;
	}
	
	public int size() {
	  return rangeSize;
	}
}

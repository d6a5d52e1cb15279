/*
 * Home-side name for the ImageCoder contract, with no added methods.
 */
package com.jalratro.workbench.homeintf;

import com.jalratro.workbench.intf.ImageCoder;

public interface ImageCoderHome extends ImageCoder {
}

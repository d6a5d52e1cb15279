/*
 * Stand-in for the retail product's ProductHome, written for this project from its callers; not
 * the original library. The in-process face of Product.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.Product;

public interface ProductHome extends Product {
}

/*
 * Stand-in for the retail product's ShopHome, written for this project from its callers; not the
 * original library. The in-process face of Shop.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.Shop;

public interface ShopHome extends Shop {
}

/*
 * Image coding contract in which both methods return success as a boolean and pass their outputs
 * and any error code back through VariantHolder arguments. code takes a name, type, width and
 * height; decode takes a code.
 */
package com.jalratro.workbench.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ImageCoder {
	@TxMode(0)
	public boolean code(String imageName, String imageType, int width,
	        int height, VariantHolder<String> imageCode,
	        VariantHolder<String> errorCode) throws RemoteException;

	@TxMode(0)
	public boolean decode(String imageCode, VariantHolder<String> imageName,
	        VariantHolder<String> imageType, VariantHolder<String> errorCode)
	        throws RemoteException;
}

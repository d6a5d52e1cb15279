/*
 * Keeps the AbstractDog record in hardware tokens reached through the CET299 API, reading and
 * writing it as 256 bytes in eight 32-byte blocks. loadProperties turns the configured product ids
 * into the byte arrays that the token search needs. load reads every matching token and merges
 * their records, while store and the identity getters go through findToken, which requires exactly
 * one token. Each method that opens a token by product id and index closes it in a finally block.
 * In load, store and readSerialNumber, any failure that is not an IOException is wrapped in an
 * IOException with the MSG_FAILED_TO_OPERATE_DOG text.
 */
package com.jalratro.workbench.device;

import ET299jni.CET299;

import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.StringUtilities;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

public class JianShiEt99Dog extends AbstractDog {
    private static ResourceBundle messages = ResourceBundle
            .getBundle(JianShiEt99Dog.class.getName() + "Res");

    /**
     * Eight 'F' characters, used when no product_id is configured and as the fallback search id in
     * findToken.
     */
    private byte[] defaultProductId = StringUtilities.stringOfChar('F', 8)
            .getBytes();

    /**
     * One entry per configured product id; it stays empty until loadProperties runs, so load would
     * find nothing before then.
     */
    private byte[][] productIds = new byte[0][0];

    private byte[] defaultPassword = StringUtilities.stringOfChar('F', 16)
            .getBytes();

    private byte[] password = StringUtilities.stringOfChar('F', 16).getBytes();
    
    private String productName;

    @Override
    public void loadProperties(Properties props) {
        super.loadProperties(props);
        productName = props.getProperty("product_name");
        // Only OS names starting with "win", in any case, take the raw-bytes path; other systems
        // get a padded form.
        boolean issimple = System.getProperty("os.name").toLowerCase()
                .startsWith("win");
        String productId = props.getProperty("product_id");
        if (productId == null || productId.length() == 0) {
            productIds = new byte[1][];
            if (!issimple) {
                // The eight id bytes go into a zero-filled 20-byte array, e.g. "FFFFFFFF" fills
                // bytes 0 to 7 and leaves bytes 8 to 19 zero.
                productIds[0] = new byte[20];
                for (int i = 0; i < 8; i++) {
                    productIds[0][i] = defaultProductId[i];
                }
            } else {
                // On Windows this stores the defaultProductId array itself, which store later
                // recognises by reference.
                productIds[0] = defaultProductId;
            }
        } else {
            // Ids are separated by '|', e.g. "AAAAAAAA|BBBBBBBB" yields two entries; on
            // non-Windows each id must be at least eight bytes long, or the copy loop indexes past
            // its end.
            String[] ids = productId.split("\\|");
            productIds = new byte[ids.length][];
            for (int i = 0; i < productIds.length; i++) {
                if (!issimple) {
                    productIds[i] = new byte[20];
                    for (int j = 0; j < 8; j++) {
                        productIds[i][j] = ids[i].getBytes()[j];
                    }
                } else {
                    productIds[i] = ids[i].getBytes();
                }
            }
        }
    }

    public void load() throws IOException {
        try {
            CET299 dog = new CET299();
            boolean isfound = false;
            // Holds one single-element count array per product id, because FindToken reports the
            // number of matching tokens through an int array.
            int[][] tcounts = new int[productIds.length][1];
            for (int i = 0; i < productIds.length; i++) {
                try {
                    dog.FindToken(productIds[i], tcounts[i]);
                    isfound = isfound || (tcounts[i][0] > 0);
                } catch (Exception ex) {
                    // A failed search counts as zero tokens for that id and closes the token
                    // handle before the next id is tried.
                    tcounts[i][0] = 0;
                    dog.CloseToken();
                }
            }
            if (!isfound) {
                throw new IOException(messages.getString("MSG_NO_DOG_FOUND"));
            }
            // Cleared so that the records appended below come only from tokens found in this call.
            this.machineId = "";
            this.machineString = "";
            for (int i = 0; i < productIds.length; i++) {
                for (int j = 1; j <= tcounts[i][0]; j++) {
                    // Token indices start at 1 and run up to the count found for this product id.
                    dog.OpenToken(productIds[i], j);
                    try {
                        dog.Verify(0, password);
                        StringBuffer record = new StringBuffer();
                        byte[] buf = new byte[32];
                        for (int k = 0; k < 8; k++) {
                            // Eight 32-byte reads at offsets 0, 32, up to 224 rebuild the 256-byte
                            // record written by store; trailing padding is trimmed before parsing.
                            dog.Read(32 * k, 32, buf);
                            record.append(new String(buf));
                        }
                        String oldmid = this.machineId;
                        String oldms = this.machineString;
                        parseData(record.toString().trim());
                        // The first record is kept as parsed, and each later one is appended after
                        // a semicolon, so two tokens with ids A and B give machineId "A;B".
                        if (oldmid != null && oldmid.length() > 0) {
                            this.machineId = oldmid + ";" + this.machineId;
                            this.machineString = oldms + ";"
                                    + this.machineString;
                        }
                    } finally {
                        dog.CloseToken();
                    }
                }
            }
        } catch (Throwable e) {
            // An IOException, such as the no-token error above, passes through unchanged.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(messages
                    .getString("MSG_FAILED_TO_OPERATE_DOG")
                    + System.getProperty("line.separator") + e.getMessage());
        }
    }

    public void store() throws IOException {
        try {
            CET299 dog = new CET299();
            byte[] productId = findToken();
            // findToken guarantees exactly one matching token, so index 1 is the one to write.
            dog.OpenToken(productId, 1);
            try {
                // Reference comparison: true only when findToken returned the defaultProductId
                // array itself, either from its fallback search or from productIds on Windows with
                // no product_id configured.
                if (productId == defaultProductId) {
                    // A token found under the default id is verified at level 1 with the default
                    // password, and GenPid is called with the encrypted product name.
                    dog.Verify(1, defaultPassword);
                    byte[] productId1 = new byte[8];
                    byte[] p = Encrypter.encrypt(productName).getBytes();
                    dog.GenPid(p, p.length, productId1);
                } else {
                    dog.Verify(1, password);
                }
                String data = buildData();
                // Pads the record with spaces to 256 characters so the eight 32-byte writes cover
                // offsets 0 to 255, matching what load reads back.
                byte[] buf = (data + StringUtilities.stringOfChar(' ', 256 - data
                        .length())).getBytes();
                byte[] tbuf = new byte[32];
                for (int i = 0; i < 8; i++) {
                    System.arraycopy(buf, i * 32, tbuf, 0, 32);
                    dog.Write(i * 32, 32, tbuf);
                }
            } finally {
                dog.CloseToken();
            }
        } catch (Throwable e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(messages
                    .getString("MSG_FAILED_TO_OPERATE_DOG")
                    + System.getProperty("line.separator") + e.getMessage());
        }
    }

    public String getType() {
        return "ET99";
    }

    private byte[] findToken() throws IOException {
        CET299 dog = new CET299();
        byte[] findone = null;
        int total = 0;
        int[] tcounts = new int[1];
        // Sums token counts over all configured ids and keeps the last id that matched; tcounts is
        // reused for each search.
        for (int i = 0; i < productIds.length; i++) {
            try {
                dog.FindToken(productIds[i], tcounts);
                if (tcounts[0] > 0) {
                    findone = productIds[i];
                    total += tcounts[0];
                }
            } catch (Exception ex) {
                dog.CloseToken();
            }
        }
        // The default id is searched only when no configured id matched any token.
        if (total <= 0) {
            try {
                dog.FindToken(defaultProductId, tcounts);
                if (tcounts[0] > 0) {
                    total += tcounts[0];
                    findone = defaultProductId;
                }
            } catch (Exception ex) {
                dog.CloseToken();
            }
        }
        if (total <= 0) {
            throw new IOException(messages.getString("MSG_NO_DOG_FOUND"));
        } else if (total > 1) {
            throw new IOException(messages
                    .getString("MSG_MORE_THAN_ONE_DOG_FOUND"));
        }
        return findone;
    }

    private String readSerialNumber(byte[] productId, int tno)
            throws IOException {
        try {
            CET299 dog = new CET299();
            dog.OpenToken(productId, tno);
            try {
                byte[] sn = new byte[8];
                dog.GetSN(sn);
                // The eight serial bytes become a 16-character hex string.
                return StringUtilities.encodeHexString(sn);
            } finally {
                dog.CloseToken();
            }
        } catch (Throwable e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(
                    messages.getString("MSG_FAILED_TO_OPERATE_DOG")
                            + System.getProperty("line.separator")
                            + e.getMessage());
        }
    }

    public String getDeviceUid() throws IOException {
        return readSerialNumber(findToken(), 1);
    }

    public String getDeviceString() throws IOException {
        byte[] productId = findToken();
        // Joins the product id bytes, decoded with the platform charset, to the serial number,
        // e.g. "FFFFFFFF;" followed by 16 hex digits.
        return new String(productId) + ";" + readSerialNumber(productId, 1);
    }
}

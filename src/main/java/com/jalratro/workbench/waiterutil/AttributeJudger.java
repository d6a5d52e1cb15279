/*
 * Decides whether a dotted feature attribute is licensed for the current session's service. The
 * enabled set is built once from the license edition (STANDARD when blank) and its
 * enabled_attributes list, then cached in the service parameters under "attribute_set".
 * checkEnabled turns a negative answer into an exception with a localized message.
 */
package com.jalratro.workbench.waiterutil;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.util.AttributeSet;

import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;

public class AttributeJudger {
    private static String defaultEdition = "STANDARD";

    private static ResourceBundle messages = ResourceBundle.getBundle(
            AttributeJudger.class.getPackage().getName() + ".Res");

    /**
     * 判断属性是否被启用
     *
     * @param attribute String 点分隔格式的属性路径：ROOT.ACCOUNT.SUBJECT
     * @return 是 true
     */
    public static boolean isEnabled(String attribute) {
        ServerSession session = (ServerSession) WaiterFactory.getSession();
        Properties license = ((Service) session.getOwner()).getLicense();
        // Without a license nothing is enabled, not even attributes tagged for another family.
        if(license == null) return false;
        Properties parameters = ((Service) WaiterFactory.getSession()
                .getOwner()).getParameters();
        HashSet attributeSet =
                (HashSet) parameters.get("attribute_set");
        if(attributeSet == null) {
            String edition = license.getProperty("edition");
            if(edition == null || edition.length() == 0) edition = defaultEdition;
            attributeSet = AttributeSet.build(edition, license.getProperty("enabled_attributes"));
            parameters.put("attribute_set", attributeSet);
        }
        // A prefix before '@' names a family. If it differs from the session's family, ignoring
        // case, the attribute counts as enabled with no lookup. If it matches, the whole string,
        // prefix included, is still what gets looked up.
        int separator = attribute.indexOf('@');
        if(separator > 0 && !attribute.substring(0, separator)
                .equalsIgnoreCase(session.getFamily())) return true;
        // Walks toward the root: ROOT.ACCOUNT.SUBJECT is enabled if it, ROOT.ACCOUNT or ROOT is in
        // the set. The answer is false once no dot remains.
        while(!attributeSet.contains(attribute)) {
            int dotIndex = attribute.lastIndexOf('.');
            if(dotIndex < 0) return false;
            attribute = attribute.substring(0, dotIndex);
        }
        return true;
    }

    public static void checkEnabled(String attribute)
            throws Exception {
        if(!isEnabled(attribute))
            throw new Exception(messages.getString("MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED"));
    }
}

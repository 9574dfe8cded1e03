/*
 * Looks up localized text by key in a resource bundle that is loaded once, when the class is first
 * initialized.
 */
package fr.dratatec.tropgene;

import java.util.ResourceBundle;

public class TextConstants
{
    private static ResourceBundle bundle = ResourceBundle.getBundle("fr.dratatec.tropgene.TextConstants");
    

    public static String get(String sLookupID)
    {
        return bundle.getString(sLookupID);
    }
}

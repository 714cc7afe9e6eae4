/*
 * Groups keep the order in which their names first appear, and packages keep their line order
 * within each group.
 */
package Common;

import Bamboo.Config;

import javax.swing.DefaultListModel;

/**
 * The registration packages, read from the file regpackages.csv in the data folder:
 * one package a line, group,code,title,price; the group _addons holds the add-ons.
 */
public class CRegPackage {

    public static DefaultListModel<TEPRegGroupProduct> getRegGroupProductContents() {
        DefaultListModel<TEPRegGroupProduct> groups = new DefaultListModel<>();
        for (String line : CFile.getFileContents(Config.REG_PACKAGES_FILE).split("\r?\n")) {
            // A plain comma split with no quoting, so a title can't hold a comma without shifting
            // the price field; fields after the fourth are ignored.
            String[] fields = line.split(",");
            // A blank line splits into one field and is skipped here too.
            if (fields.length < 4 || line.startsWith("#")) {
                continue;
            }
            TEPRegGroupProduct group = null;
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupname.equals(fields[0].trim())) {
                    group = groups.get(i);
                }
            }
            // The group is created before the price is checked, so a group whose every line has a
            // bad price still appears, with no packages.
            if (group == null) {
                group = new TEPRegGroupProduct();
                group.groupname = fields[0].trim();
                groups.addElement(group);
            }
            TEPRegPackage pack = new TEPRegPackage();
            pack.code = fields[1].trim();
            pack.title = fields[2].trim();
            try {
                pack.price = Double.parseDouble(fields[3].trim());
            } catch (NumberFormatException e) {
                CLog.log("Invalid price in " + Config.REG_PACKAGES_FILE + ": " + line);
                // A line with a bad price is logged and left out; the rest of the file is still
                // read.
                continue;
            }
            group.packagelist.addElement(pack);
        }
        return groups;
    }
}

/*
 * Reads the ordered list of team names for a process from an XML order file packed inside a war
 * archive. The static entry point maps a process type to a fixed entry path, opens the archive,
 * parses that entry and collects the name attribute of each team element in document order. An
 * unknown process type yields null. A missing entry, a blank name and any read or parse failure
 * all surface as an IOException.
 */
package oracle.dbtools.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TeamOrder {
	/**
	 * Entry paths inside the archive, one for each supported process type.
	 */
	private static final String INSTALLORDERXML = "scripts/install/install_order.xml";
	private static final String UNINSTALLORDERXML = "scripts/uninstall/uninstall_order.xml";
	private static final String VALIDATEORDERXML = "scripts/validate/validate_order.xml";
	private static final String MIGRATEOAPEXORDERXML = "scripts/migrate/migrate_order.xml";
	private static final String EXPORTSNAPSHOTORDERXML = "scripts/export/snapshot/export_order.xml";
	private static final String IMPORTSNAPSHOTORDERXML = "scripts/import/snapshot/import_order.xml";

	/**
	 * Element and attribute names read from each order file.
	 */
	private static final String TEAM = "team";
	private static final String NAME = "name";
	
	/**
	 * A processType matching no case returns null, while a null processType throws
	 * NullPointerException from the string switch.
	 */
	public static final List<String> getTeamOrderList(File war, String processType) throws IOException {
		String teamType = null;

        switch (processType) {
            case "install":
                teamType = TeamOrder.INSTALLORDERXML;
                break;
            case "validate":
                teamType = TeamOrder.VALIDATEORDERXML;
                break;
            case "uninstall":
                teamType = TeamOrder.UNINSTALLORDERXML;
                break;
            case "migrate.apex.rest":
            	teamType = TeamOrder.MIGRATEOAPEXORDERXML;
            	break;
            case "export.snapshot":
            	teamType = TeamOrder.EXPORTSNAPSHOTORDERXML;
            	break;
            case "import.snapshot":
            	teamType = TeamOrder.IMPORTSNAPSHOTORDERXML;
            	break;
        }

        if (teamType != null) {
        	return new TeamOrder().getTeamOrder(war, teamType);
        }
        
		return null;
	}

	private TeamOrder() {
	}
	
	
	/**
	 * Any failure here, including the missing-entry IllegalStateException, is rethrown wrapped in
	 * an IOException. The stream and the archive are closed in finally on every path.
	 */
	private List<String> getTeamOrder(File war, String fileName) throws IOException {
		ZipFile zip = null;
		InputStream content = null;
		try {
			zip = new ZipFile(war);
			ZipEntry entry = zip.getEntry(fileName);
			if (entry==null) {
				throw new IllegalStateException(InstallerMessages.format("NOTFOUND", "", fileName, war.toString()));
			}
            content = zip.getInputStream(entry);
            return teamsFromXML(content, fileName);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Closeables.close(content, zip);
		}
	}

    /**
     * Teams are returned in the order getElementsByTagName yields them, which is document order at
     * any nesting depth. A document with no child nodes gives null rather than an empty list.
     */
    private List<String> teamsFromXML(InputStream content, String fileName) throws IOException {
    	try {
            List<String> teams = null;
            Document doc = XPaths.parse(content);

            if (doc.hasChildNodes()) {
            	teams = new ArrayList<String>();
                NodeList teamNodeList = doc.getElementsByTagName(TEAM);
                if (teamNodeList != null) {
                	for (int i=0; i < teamNodeList.getLength(); i++) {
                		Node teamNode = teamNodeList.item(i);
                        // The cast holds because getElementsByTagName returns only elements.
                        Element e = (Element) teamNode;
                        String name = e.getAttribute(NAME);
                        // getAttribute gives no value for an absent attribute, so this rejects
                        // both absent and blank names. One bad team fails the whole list.
                        if (NullOrEmpty.nullOrEmpty(name)) {
            				throw new IllegalStateException(InstallerMessages.format("NOTFOUND", "ATTRIBUTE", NAME, fileName));                        	
                        }
                        teams.add(name);
                	}
                }
            }

            return teams;
    	} catch (Exception e) {
    		throw new IOException(e);
    	}

    }

}

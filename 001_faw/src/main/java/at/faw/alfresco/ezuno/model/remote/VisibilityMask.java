/*
 * Packs per-client visibility of a node into one int, with two bits per client and each client's
 * bit pair placed by its enum ordinal. The Visibility codes 0, 1 and 2 fill a pair.
 * HiddenFileInfoImpl builds a mask from comma-separated client lists, and getVisibility reads one
 * client's pair back out.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.HashSet;
import java.util.Set;

public class VisibilityMask {

    public enum Client {

        /**
         * Declaration order sets bit positions: cifs uses bits 0-1, imap bits 2-3, and so on up to
         * cmis at bits 14-15. Reordering or inserting constants therefore shifts every stored
         * mask.
         */
        cifs, imap, webdav, nfs, script, webclient, ftp, cmis;
        
        /**
         * Matches exact lowercase names only. Any other text, including a name with surrounding
         * spaces, throws IllegalArgumentException, and a null argument throws
         * NullPointerException.
         */
        public static Client getClient(String clientStr) {
        	if (clientStr.equals("cifs")) {
        		return Client.cifs;
        	}
        	else if (clientStr.equals("imap")) {
        		return Client.imap;
        	} else if (clientStr.equals("webdav")) {
        		return Client.webdav;
        	} else if (clientStr.equals("nfs")) {
        		return Client.nfs;
        	} else if (clientStr.equals("ftp")) {
        		return Client.ftp;
        	} else if (clientStr.equals("script")) {
        		return Client.script;
        	} else if (clientStr.equals("webclient")) {
        		return Client.webclient;
        	} else if (clientStr.equals("cmis")) {
        		return Client.cmis;
        	}
        	
        	throw new IllegalArgumentException();
        	
		}
    }

    public enum Visibility {

    	// Node is not visible
    	NotVisible,

    	// Node is visible
    	Visible,

    	// Node is marked with the hidden attribute
    	HiddenAttribute;
    	
    	/**
    	 * These codes must fit in two bits, because each client has only a two-bit slot.
    	 */
    	public int getMask() {
    		if (this == Visibility.Visible) {
    			return 2;
    		} else if (this == Visibility.HiddenAttribute) {
    			return 1;
    		} else if (this == Visibility.NotVisible) {
    			return 0;
    		}
    		throw new IllegalArgumentException();
    	}
    	
    	/**
    	 * Code 3 fits in a slot but has no Visibility, so it is rejected here.
    	 */
    	public static Visibility getVisibility(int mask) {
    		if (mask == 2) {
    			return Visibility.Visible;
    		} else if (mask == 1) {
    			return Visibility.HiddenAttribute;
    		} else if (mask == 0) {
    			return Visibility.NotVisible;
    		}
			throw new IllegalArgumentException();
		}
    }

	/**
	 * Uses the hidden attribute on cifs and Visible on webdav, nfs and ftp, leaving every other
	 * client NotVisible: 1 | 2<<4 | 2<<6 | 2<<12 = 1 + 32 + 128 + 8192 = 8353.
	 */
	public static int getSystemFileVisibilityMask() {
		int result = 0;
		result |= getClientVisibilityMask(Client.cifs, Visibility.HiddenAttribute);
		result |= getClientVisibilityMask(Client.webdav, Visibility.Visible);
		result |= getClientVisibilityMask(Client.nfs, Visibility.Visible);
		result |= getClientVisibilityMask(Client.ftp, Visibility.Visible);
		return result;
	}

	public static int getClientVisibilityMask(Client client, Visibility visibility) {
		// Shifts the two-bit code into the client's slot; for example, Visible on webdav (ordinal
		// 2) gives 2 << 4 = 32.
		return visibility.getMask() << (getClientIndex(client) * 2);
	}
	
	private static Integer getClientIndex(Client client) {
		return client.ordinal();
	}

	public static Visibility getVisibility(Integer mask, Client client) {
		// A null or zero mask short-circuits to NotVisible for every client.
		if (mask == null || mask == 0) {
			return Visibility.NotVisible;
		}
		// Example: for ftp, mask 8353 shifted right by 12 and masked with 0x03 gives 2, which is
		// Visible. A pair holding 3 throws in Visibility.getVisibility.
		mask = (mask >> (getClientIndex(client) * 2)) & 0x03;
		return Visibility.getVisibility(mask);
	}
	
	public interface HiddenFileInfo {
		public int getVisibilityMask();
	}
	
	/**
	 * Parses the two client lists in the constructor and fixes the mask then; later changes to the
	 * sets returned by the getters do not update it.
	 */
	public static class HiddenFileInfoImpl implements HiddenFileInfo {

		private int visibilityMask;
		private Set<Client> clientVisibility = new HashSet<Client>(10);
		private Set<Client> hiddenAttribute = new HashSet<Client>(10);

		public HiddenFileInfoImpl(String visibility, String hiddenAttribute) {
			super();
			this.setVisibility(visibility);
			this.setHiddenAttribute(hiddenAttribute);
			calculateVisibilityMask();
		}
		
		public Client[] getClients() {
			return Client.values();
		}

		private void setVisibility(String visibility) {
			// A null or empty list adds no clients; otherwise each comma-separated entry must be
			// an exact client name, or Client.getClient throws.
			if (visibility != null && !visibility.equals("")) {
				String[] clients = visibility.split(",");
				for (String clientStr : clients) {
					Client client = Client.getClient(clientStr);
					this.clientVisibility.add(client);
				}
			}
		}
		
		private void setHiddenAttribute(String hiddenAttribute) {
			if (hiddenAttribute != null && !hiddenAttribute.equals("")) {
				String[] clients = hiddenAttribute.split(",");
				for (String clientStr : clients) {
					Client client = Client.getClient(clientStr);
					this.hiddenAttribute.add(client);
				}
			}
		}

		/**
		 * Visible wins over HiddenAttribute when a client is in both lists. NotVisible adds 0, so
		 * unlisted clients leave their slot cleared. Example: visibility "webdav" and hidden
		 * "cifs" yield 32 | 1 = 33.
		 */
		private void calculateVisibilityMask() {
			visibilityMask = 0;
			for (Client client : this.getClients()) {
		        if (this.clientVisibility.contains(client)) {
		        	visibilityMask = visibilityMask | VisibilityMask.getClientVisibilityMask(client, Visibility.Visible);
		        } else if (this.hiddenAttribute.contains(client)) {
		        	visibilityMask = visibilityMask | VisibilityMask.getClientVisibilityMask(client, Visibility.HiddenAttribute);
		        } else {
		        	visibilityMask = visibilityMask | VisibilityMask.getClientVisibilityMask(client, Visibility.NotVisible);
		        }
			}
		}

		public Set<Client> getVisibility() {
			return clientVisibility;
		}

		public Set<Client> getHiddenAttribute() {
			return hiddenAttribute;
		}

		public int getVisibilityMask() {
			return visibilityMask;
		}
	}
}

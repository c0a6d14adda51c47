/*
 * Serializable summary of a group of files that is sent before a transfer. The constructor copies
 * each file's name and length into two parallel lists at matching indexes. It adds the lengths
 * into total_size and keeps the file count and the caller's connection code.
 */
package nz.pelsavik.send;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object used to store file metadata (names & sizes) in a list. Sent at the
 * beginning of a file transfer so the receiver can see what files are incoming.
 */
public class FileListPacket implements Serializable {
	private static final long serialVersionUID = 735522978210527120L;

	public Long total_size = 0L;
	public final ArrayList<String> names;
	public final ArrayList<Long> size;
	public final int number;
    public final int USE; // tells the receiver which data connection is in use
    			
	public FileListPacket(List<File> files, int use) {
        this.USE = use;
		this.number = files.size();
		this.names = new ArrayList<String>(number);
		this.size = new ArrayList<Long>(number);
		for(int i = 0 ; i < this.number ; i++) {
			this.names.add(files.get(i).getName());
			this.size.add(files.get(i).length());
			// File.length() returns 0 for a file that does not exist, so such a file adds nothing
			// to total_size.
			total_size += files.get(i).length();
		}		
	}
}

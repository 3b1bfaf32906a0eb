/*
 * Carries a request or reply with an id, operation code, alias and byte payload. These four fields
 * are transient, so writeObject and readObject carry them by hand in the same order, and both
 * sides must keep that order. Only locked is left to default serialization; it is the waiting
 * state used by Connector and ReplyMatcher.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Datagram implements Serializable {

	transient int id;

	transient int operation = 0;

	transient String aliasId;

	transient byte[] data;
	
	private boolean locked;

	public Datagram(int identifier, int operation, String alias, byte[] data) {

		this.id = identifier;
		this.operation = operation;
		this.aliasId = alias;
		this.data = data;
	}

	public int getID() {

		return id;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void setLocked(boolean state) {
		this.locked = state;
	}

	public int getOperation() {

		return operation;
	}

	public String getAliasId() {

		return aliasId;
	}

	public byte[] getData() {

		return data;
	}
	
	public void setData(byte[] data) {
		
		this.data = data;
	}
	
	// Explicit serialization
	private void writeObject(ObjectOutputStream out) throws IOException {
		
		out.defaultWriteObject();
		
		out.writeInt(id);
		out.writeInt(operation);
		
		// A null alias is written as an empty string, so it reads back as empty, not null.
		if (aliasId != null)
			out.writeUTF(aliasId);
		else
			out.writeUTF("");
		
		// Null data is sent as length zero and reads back as an empty array.
		if (data != null) {
			out.writeInt(data.length);
			out.write(data, 0, data.length);

		} else {
			out.writeInt(0);
			out.write(new byte[]{}, 0, 0);
		}
	}

	// Explicit deserialization
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		in.defaultReadObject();
		
		id = in.readInt();
		operation = in.readInt();
		aliasId = in.readUTF();
		
		int len = in.readInt();
		data = new byte[len];
		in.readFully(data);
	}
}

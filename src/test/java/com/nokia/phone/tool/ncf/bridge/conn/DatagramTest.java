/*
 * Checks that a Datagram survives Java object serialization with its id, operation, alias id and
 * payload intact, and that null values come back empty.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class DatagramTest {

	/**
	 * Serializes the datagram into memory with ObjectOutputStream and reads it back with
	 * ObjectInputStream.
	 */
	private static Datagram roundTrip(Datagram datagram) throws Exception {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(datagram);
		out.flush();

		return (Datagram) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void keepsItsFieldsOnTheWire() throws Exception {

		Datagram read = roundTrip(new Datagram(42, 5, "alias", "hello".getBytes()));
		assertEquals(42, read.getID());
		assertEquals(5, read.getOperation());
		assertEquals("alias", read.getAliasId());
		assertArrayEquals("hello".getBytes(), read.getData());

		// A null alias and null data must come back as an empty string and an empty array, not as
		// null.
		Datagram empty = roundTrip(new Datagram(7, 13, null, null));
		assertEquals("", empty.getAliasId());
		assertArrayEquals(new byte[0], empty.getData());
	}
}

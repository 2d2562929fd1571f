/*
 * Wraps an uncompressed stream and serves it in gzip-compressed form. The first read or
 * available() call drains the whole source through a GZIPOutputStream into a byte array and closes
 * the source. Every later read comes from that array.
 */
package com.zalnoren.mbs.impl.services.slf4j.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses to ".gz" in memory on first access, reading and closing
 * the source right away.
 */
class RemoteZipInputStream extends InputStream {
	private InputStream source;
	private GZIPOutputStream gzip;
	private ByteArrayOutputStream baos;
	private ByteArrayInputStream bais;
	private byte[] readBuffer;
	private boolean created = false;
	private boolean read = false;
	
	RemoteZipInputStream(InputStream source) {
		this.source = source;
	}
	
	/*
	 * java.io.InputStream
	 */
	public int read() throws IOException {
		checkCreated();
		return bais.read();
	}
	
	/*
	 * java.io.InputStream
	 */
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}
	
	/*
	 * java.io.InputStream
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		checkCreated();
		return bais.read(b, off, len);
	}
	
	/*
	 * java.io.InputStream
	 */
    public int available() throws IOException {
    	checkCreated();
    	// bais is null only after close(), and then 0 bytes are reported.
    	return null==bais ? 0 : bais.available();
    }
    
	private void checkCreated() throws IOException {
		if(created) return;
		
		readBuffer = new byte[4096];
		// The whole compressed file is held in memory, so its size bounds memory use.
		baos = new ByteArrayOutputStream();
		gzip = new GZIPOutputStream(baos, 1024);
		
		created = true;
		readFully();
	}
	
	private void readFully() throws IOException {
		if(read) return;
		
		for(int size = source.read(readBuffer); size > 0; size = source.read(readBuffer)) {
			gzip.write(readBuffer, 0, size);
			gzip.flush();
		}
		
		readBuffer = null;
		read = true;
		
		// Closing the gzip stream writes its trailer, and the array is taken only afterwards, so
		// it holds a complete gzip file.
		gzip.flush();
		gzip.close();
		gzip = null;
		
		bais = new ByteArrayInputStream(baos.toByteArray());
		baos.close();
		baos = null;
		
		source.close();
		source = null;
	}
	
	/*
	 * java.io.InputStream
	 */
    public void close() throws IOException {
    	if(null != bais) {
    		bais.close();
    		bais = null;
    	} 	
    	// Without a first read the source is still open, and it is released here.
    	if(null != source) {
    		source.close();
    		source = null;
    	}
    }

}

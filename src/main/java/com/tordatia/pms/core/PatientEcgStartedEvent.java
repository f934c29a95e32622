/*
 * ECG-started event carrying channel count, sampling rate and amplification. encodeParameters
 * packs these into a 12-byte buffer as three ints in the buffer's default big-endian order, and
 * decodeParameters reads them back in the same order, so the two must stay in step.
 */
package com.tordatia.pms.core;

import java.nio.ByteBuffer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PatientEcgStartedEvent  extends PatientEvent {
	
	/**
	 * Three 4-byte ints, 3 * 4 = 12 bytes.
	 */
	private static final int BUFFER_SIZE = 3 * Integer.BYTES;
	
	private int numChannels;
	private int samplingRate;
	private int amplification;
	
	public PatientEcgStartedEvent() {
		setType(Type.ECG_STARTED);
	}

	
	
	public int getNumChannels() {
		return numChannels;
	}



	public void setNumChannels(int numChannels) {
		this.numChannels = numChannels;
	}



	public int getSamplingRate() {
		return samplingRate;
	}



	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}



	public int getAmplification() {
		return amplification;
	}



	public void setAmplification(int amplification) {
		this.amplification = amplification;
	}


	
	@Override
	public ByteBuffer encodeParameters() {		
		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		buffer.putInt(numChannels);
		buffer.putInt(samplingRate);
		buffer.putInt(amplification);
		// Flipping sets position 0 and limit 12, so the caller can read the buffer straight away.
		buffer.flip();
		return buffer;
	}
	
	@Override
	public void decodeParameters(ByteBuffer buffer) {
		// The check guards the three getInt calls against underflow; a successful decode advances
		// the buffer position by 12.
		if (buffer.remaining() < BUFFER_SIZE) {
			throw new IllegalArgumentException(String.format("Buffer size must be at least %d", BUFFER_SIZE));
		}
		numChannels = buffer.getInt();
		samplingRate = buffer.getInt();
		amplification = buffer.getInt();		
	}
}

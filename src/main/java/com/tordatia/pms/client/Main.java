/*
 * Connects to the host given as the first argument or a built-in default address. It logs in,
 * sends one device's configuration and then requests all devices. The final block closes the
 * client whether or not any step throws.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.core.Device;

import java.io.IOException;
import java.text.ParseException;

public class Main {
	public static void main(String[] args) throws ServerProcessingException, IOException, ParseException {
		String ipaddr = args.length > 0 ? args[0] : "192.168.1.166";
		String uid = "admin";
		String pwd = "admin";
		DataClient client=null;
		try {
	
			

			//return this client
			 client = DataClientBuilder.newBuilder()
					.withServerHostname(ipaddr)
					.withCredentials(uid, pwd)
					.build();
				
			//create one device
			Device device = new Device();
			// Fills the device with a fixed id, patient 40063, ECG normal mode, chest position and
			// 8-channel ECG data before it is sent.
			device.setId("HEK07BB15040063M");
			device.setPatientId(40063);
			device.setMode(Device.Mode.ECG_NORMAL);
			device.setPosition(Device.Position.CHEST);
			device.setDataType(Device.DataType.ECG_8CH);
			
			
			// The client is built inside the try, so a login failure still reaches the finally
			// block that closes it.
			client.logIn();
			
			//set config
			client.configureDevice(device);
			
			//get devices
			
			client.getAllDevices();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		
		

	}

}

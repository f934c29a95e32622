/*
 * Connects to the host given as the optional first argument, defaulting to localhost, and lists
 * the patients reported as having real-time ECG data. It then streams leads I, II and III for the
 * first of them. The request carries no time range. Each response prints its status fields, and
 * its stream is drained until EOFException. The response is then closed and next() fetches the
 * following one. The outer loop has no exit of its own, so retrieval stops only when an exception
 * escapes it, after which the current response and the client are closed.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.client.data.RealTimeEcgRequest;
import com.tordatia.pms.client.data.RealTimeEcgResponse;
import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.core.Patient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.List;

public class RealTimeEcgRetrieveTest {

    public static void main(String[] args) {
        EcgLead[] leads = new EcgLead[] { EcgLead.I, EcgLead.II, EcgLead.III };
        // Only the first argument is read, as the hostname; extra arguments are ignored.
        String hostname = args.length == 0 ? "localhost" : args[0];
        DataClient client = DataClientBuilder.newBuilder()
                .withServerHostname(hostname)
                .withCredentials("admin", "admin")
                .build();
        List<Patient> onlinePatients = null;    
        try {
            // On failure the client is closed before the stack trace is printed and main returns.
            onlinePatients = client.getPatientsWithRealTimeEcg();
        } catch (Exception e) {
            client.close();
            e.printStackTrace();
            return;
        }
        
        System.out.printf(
                "Found %d patient(s) with real-time ECG data\n",
                onlinePatients.size());
        // An empty list ends the run after closing the client, since there is no patient to
        // stream.
        if (onlinePatients.isEmpty()) {
            client.close();
            return;
        }
        Patient patient = onlinePatients.get(0);
        System.out.println("Real-time ECG data for the following patient "
                + "will be retrieved:");
        System.out.printf("id=%d, name=%s, gender=%s\n", patient.getId(),
                patient.getName(), patient.getGender());
        System.out.println();
        try {
            // Pauses three seconds between printing the patient details and opening the stream.
            Thread.sleep(3000);
        } catch (InterruptedException e) { /* Ignore */
        }
        RealTimeEcgRequest request = client.realTimeEcg()
                .withPatientId(patient.getId()).addLeads(leads).build();
        RealTimeEcgResponse response = null;
        try {
            response = request.get();
            while (true) {
                System.out.printf("Leads=%s\n", response.getLeads());
                // Connectivity and fidelity print in hexadecimal and the other status values in
                // decimal, so a connectivity of 255 shows as ff.
                System.out
                        .printf("HeartRate=%d, Pose=%d, BatteryRemaining=%d, "
                                + "SignalStrength=%d, Connectivity=%x, "
                                + "Fidelity=%x\n", response.getHeartRate(),
                                response.getPose(),
                                response.getBatteryRemaining(),
                                response.getSignalStrength(),
                                response.getConnectivity(),
                                response.getFidelity());
                DataInputStream dataIn = null;
                try {
                    dataIn = response.getDataInputStream();
                    int dataPointNumber = 1;
                    // Each line holds one signed 16-bit value per lead in the order of leads. The
                    // inner loop ends only through EOFException, including one raised by a data
                    // point cut short.
                    while (true) {
                        System.out.printf("%3d: ", dataPointNumber++);
                        for (int i = 0; i < leads.length; i++) {
                            int leadValue = dataIn.readShort();
                            System.out.printf("%d ", leadValue);
                        }
                        System.out.println();
                    }
                } catch (EOFException e) {
                    System.out.println();
                    response.close();
                    // next() is called on the just-closed response to get the following chunk. The
                    // outer loop then prints that chunk's header and data.
                    response = response.next();
                } finally {
                    if (dataIn != null) {
                        dataIn.close();
                    }
                }
            }
        } catch (Exception e) {
            // An exception from the request, a read or a header call is the only way out of the
            // streaming loop.
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
            client.close();
        }
    }
}

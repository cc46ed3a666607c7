/*
 * Handles responses from the receiving server, using the packet the encoder last stored in the
 * session. A nonzero processing result resends that packet. On success, each subrecord response is
 * checked: a failure status is logged, and the first success while unauthorized marks the session
 * authorized and sends the stored packet again, which the encoder then rebuilds as telemetry.
 */
package com.ralledor.sensors.retranslate.egts;

import com.ralledor.sensors.positioning.egts.PacketResponse;
import com.ralledor.sensors.positioning.egts.SessionUtils;
import com.ralledor.sensors.positioning.egts.records.ServiceDataRecord;
import com.ralledor.sensors.positioning.egts.records.SubRecord;
import com.ralledor.sensors.positioning.egts.records.SubRecordResponse;
import com.ralledor.sensors.retranslate.RetranslateIoHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;

public class EGTSHandler extends RetranslateIoHandler {
	
	@
	Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if (message != null) {
			if(message instanceof PacketResponse) {
				PacketResponse responce = (PacketResponse)message;
				if(responce.getProcessResult() != 0) {
					// Resends only while the returned attempt number is below 4; beyond that, the
					// failed response is dropped without logging.
					if(SessionUtils.getNextResendAttemptNumber(session) < 4) {
						session.write(SessionUtils.getPacket(session));
					}
				}
				else {
					for(ServiceDataRecord record : responce.getRecords().values()) {
						for(SubRecord subRecord : record.getSubRecords()) {
							if(subRecord instanceof SubRecordResponse) {
								SubRecordResponse sub = (SubRecordResponse)subRecord;
								if(sub.getRecordStatus() != 0) {
									Logger.getLogger(EGTSHandler.class.getName()).log(Level.WARNING, 
											"SubRecord in packet with id {0} does not processed. Error {1}.", 
											new Object[]{responce.getConfirmedPacketID(), sub.getRecordStatus()});
								}
								// A success status on several subrecords triggers only one resend,
								// because the flag is set before the write.
								if(sub.getRecordStatus() == 0 && !SessionUtils.isAuthorized(session)) {
									SessionUtils.setAuthorized(session, true);
									session.write(SessionUtils.getPacket(session));
								}
							}
						}
					}
				}
			}
		}
	}
	
}

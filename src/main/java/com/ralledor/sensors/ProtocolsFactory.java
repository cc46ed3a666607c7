/*
 * Maps protocol names to the MINA encoder, decoder and I/O handler classes of each positioning
 * protocol, and builds new instances on request. A static block fills three name-keyed class maps.
 * Callers check a name with isSupported, then call getEncoder, getDecoder and getHandler, each of
 * which passes its looked-up class to create. Every call returns a new object, and an unknown name
 * or a failed instantiation yields null after a SEVERE log entry rather than an exception.
 */
package com.ralledor.sensors;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.amwell.AmwellDecoder;
import com.ralledor.sensors.positioning.amwell.AmwellEncoder;
import com.ralledor.sensors.positioning.amwell.AmwellHandler;
import com.ralledor.sensors.positioning.android.altsoft.AltsoftDecoder;
import com.ralledor.sensors.positioning.android.altsoft.AltsoftEncoder;
import com.ralledor.sensors.positioning.android.altsoft.AltsoftHandler;
import com.ralledor.sensors.positioning.azimuth.AzDecoder;
import com.ralledor.sensors.positioning.azimuth.AzEncoder;
import com.ralledor.sensors.positioning.azimuth.AzHandler;
import com.ralledor.sensors.positioning.egts.MinTransDecoder;
import com.ralledor.sensors.positioning.egts.MinTransEncoder;
import com.ralledor.sensors.positioning.egts.MinTransHandler;
import com.ralledor.sensors.positioning.galileo.GalileoDecoder;
import com.ralledor.sensors.positioning.galileo.GalileoEncoder;
import com.ralledor.sensors.positioning.galileo.GalileoHandler;
import com.ralledor.sensors.positioning.mercury.MercuryDecoder;
import com.ralledor.sensors.positioning.mercury.MercuryEncoder;
import com.ralledor.sensors.positioning.mercury.MercuryHandler;
import com.ralledor.sensors.positioning.navis.NavisDecoder;
import com.ralledor.sensors.positioning.navis.NavisEncoder;
import com.ralledor.sensors.positioning.navis.NavisHandler;
import com.ralledor.sensors.positioning.novacomm.NovacommDecoder;
import com.ralledor.sensors.positioning.novacomm.NovacommEncoder;
import com.ralledor.sensors.positioning.novacomm.NovacommHandler;
import com.ralledor.sensors.positioning.omnicom.OmnicomDecoder;
import com.ralledor.sensors.positioning.omnicom.OmnicomEncoder;
import com.ralledor.sensors.positioning.omnicom.OmnicomHandler;
import com.ralledor.sensors.positioning.shtrihtaho.ShtrihDecoder;
import com.ralledor.sensors.positioning.shtrihtaho.ShtrihEncoder;
import com.ralledor.sensors.positioning.shtrihtaho.ShtrihHandler;
import com.ralledor.sensors.positioning.wialonips.WialonIPSDecoder;
import com.ralledor.sensors.positioning.wialonips.WialonIPSEncoder;
import com.ralledor.sensors.positioning.wialonips.WialonIPSHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ProtocolsFactory {

	/**
	 * The {0} placeholder is filled with the protocol name that create passes as the log
	 * parameter, e.g. "navis".
	 */
	public static final String NO_ENCODER_MSG = "\"{0}\" protocol has no an encoder.";

	public static final String NO_DECODER_MSG = "\"{0}\" protocol has no a decoder.";

	public static final String NO_HANDLER_MSG = "\"{0}\" protocol has no a handler.";

	public static final int DEFAULT_POOL_SIZE = 10;

	/**
	 * Keys are exact, case-sensitive protocol names, so a lookup for "Galileo" misses the
	 * "galileo" entry and yields null.
	 */
	protected static final Map<String, Class<? extends ProtocolEncoder>> encoders = new HashMap<>();

	protected static final Map<String, Class<? extends ProtocolDecoder>> decoders = new HashMap<>();

	protected static final Map<String, Class<? extends PositioningIoHandler>> handlers = new HashMap<>();

	/**
	 * These strings are the names accepted by isSupported and the get methods, and each one keys
	 * all three maps.
	 */
	protected static final String NOVACOMM = "novacom";

	protected static final String AZIMUTH = "azimuth";

	protected static final String WIALONIPS = "wialonips";

	protected static final String GALILEO = "galileo";

	protected static final String NAVIS = "navis";

	protected static final String ALTSOFT = "cta1";

	protected static final String MECURY = "mercury";

	protected static final String MINTRANS = "mintrans";

	protected static final String OMNICOM = "omnicom";

	protected static final String SHTRIH_TAHO = "shtrihtaho";

	protected static final String AMWELL = "amwell";

	static {
		// Each protocol is put into all three maps with one decoder, handler and encoder, so a
		// name that passes isSupported also finds an encoder and a decoder.
		decoders.put(NOVACOMM, NovacommDecoder.class);
		handlers.put(NOVACOMM, NovacommHandler.class);
		encoders.put(NOVACOMM, NovacommEncoder.class);
		decoders.put(GALILEO, GalileoDecoder.class);
		handlers.put(GALILEO, GalileoHandler.class);
		encoders.put(GALILEO, GalileoEncoder.class);
		decoders.put(AZIMUTH, AzDecoder.class);
		handlers.put(AZIMUTH, AzHandler.class);
		encoders.put(AZIMUTH, AzEncoder.class);
		decoders.put(WIALONIPS, WialonIPSDecoder.class);
		handlers.put(WIALONIPS, WialonIPSHandler.class);
		encoders.put(WIALONIPS, WialonIPSEncoder.class);
		decoders.put(NAVIS, NavisDecoder.class);
		handlers.put(NAVIS, NavisHandler.class);
		encoders.put(NAVIS, NavisEncoder.class);
		decoders.put(ALTSOFT, AltsoftDecoder.class);
		handlers.put(ALTSOFT, AltsoftHandler.class);
		encoders.put(ALTSOFT, AltsoftEncoder.class);
		decoders.put(MECURY, MercuryDecoder.class);
		handlers.put(MECURY, MercuryHandler.class);
		encoders.put(MECURY, MercuryEncoder.class);
		decoders.put(MINTRANS, MinTransDecoder.class);
		handlers.put(MINTRANS, MinTransHandler.class);
		encoders.put(MINTRANS, MinTransEncoder.class);
		decoders.put(OMNICOM, OmnicomDecoder.class);
		handlers.put(OMNICOM, OmnicomHandler.class);
		encoders.put(OMNICOM, OmnicomEncoder.class);
		decoders.put(SHTRIH_TAHO, ShtrihDecoder.class);
		handlers.put(SHTRIH_TAHO, ShtrihHandler.class);
		encoders.put(SHTRIH_TAHO, ShtrihEncoder.class);
		decoders.put(AMWELL, AmwellDecoder.class);
		handlers.put(AMWELL, AmwellHandler.class);
		encoders.put(AMWELL, AmwellEncoder.class);
	}

	/**
	 * Only the handler map is checked, which is enough because the registrations below give the
	 * three maps the same keys; a null name gives false.
	 */
	public static boolean isSupported(String aProtocol) {
		return handlers.containsKey(aProtocol);
	}

	/**
	 * A new encoder for each listener. Returns null and logs NO_ENCODER_MSG for an unknown name.
	 */
	public static ProtocolEncoder getEncoder(String aProtocol) {
		return create(encoders.get(aProtocol), NO_ENCODER_MSG, aProtocol);
	}

	/**
	 * Follows the same lookup-and-create path as getEncoder, logging NO_DECODER_MSG for an
	 * unregistered name.
	 */
	public static ProtocolDecoder getDecoder(String aProtocol) {
		return create(decoders.get(aProtocol), NO_DECODER_MSG, aProtocol);
	}

	/**
	 * Returns a new handler on each call, or null for an unregistered name, so callers must check
	 * for null before use.
	 */
	public static PositioningIoHandler getHandler(String aProtocol) {
		return create(handlers.get(aProtocol), NO_HANDLER_MSG, aProtocol);
	}

	/**
	 * T is inferred from the caller's return type, so this one method serves encoders, decoders
	 * and handlers alike.
	 */
	private static <T> T create(Class<? extends T> aClass, String aMissingMsg, String aProtocol) {
		// A null class means the map had no entry for the name, which includes a null name.
		if (aClass == null) {
			Logger.getLogger(ProtocolsFactory.class.getName()).log(Level.SEVERE, aMissingMsg, aProtocol);
			return null;
		}
		try {
			// Needs an accessible no-argument constructor; a missing or inaccessible constructor,
			// an abstract class, or an exception thrown inside the constructor all arrive as
			// ReflectiveOperationException.
			return aClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			// Only the exception is logged, with no message, and null is returned, so callers see
			// the same result as for an unknown name.
			Logger.getLogger(ProtocolsFactory.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
}

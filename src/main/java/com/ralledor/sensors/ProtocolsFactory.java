package com.ralledor.sensors;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.amwell.AmwellDecoder;
import com.ralledor.sensors.positioning.amwell.AmwellEncoder;
import com.ralledor.sensors.positioning.amwell.AmwellHandler;
import com.ralledor.sensors.positioning.android.altsoft.AltsoftDecoder;
import com.ralledor.sensors.positioning.android.altsoft.AltsoftEncoder;
import com.ralledor.sensors.positioning.android.altsoft.AltsoftHandler;
import com.ralledor.sensors.positioning.asc1.ASC1Decoder;
import com.ralledor.sensors.positioning.asc1.ASC1Encoder;
import com.ralledor.sensors.positioning.asc1.ASC1Handler;
import com.ralledor.sensors.positioning.asc5.Asc5Decoder;
import com.ralledor.sensors.positioning.asc5.Asc5Encoder;
import com.ralledor.sensors.positioning.asc5.Asc5Handler;
import com.ralledor.sensors.positioning.asc5.OldAsc5Decoder;
import com.ralledor.sensors.positioning.asc5.OldAsc5Encoder;
import com.ralledor.sensors.positioning.asc5.OldAsc5Handler;
import com.ralledor.sensors.positioning.asc6.ASC6Decoder;
import com.ralledor.sensors.positioning.asc6.ASC6Encoder;
import com.ralledor.sensors.positioning.asc6.ASC6Handler;
import com.ralledor.sensors.positioning.autofon.AutofonDecoder;
import com.ralledor.sensors.positioning.autofon.AutofonEncoder;
import com.ralledor.sensors.positioning.autofon.AutofonHandler;
import com.ralledor.sensors.positioning.autograph.AutographDecoder;
import com.ralledor.sensors.positioning.autograph.AutographEncoder;
import com.ralledor.sensors.positioning.autograph.AutographHandler;
import com.ralledor.sensors.positioning.autolink.AutolinkDecoder;
import com.ralledor.sensors.positioning.autolink.AutolinkEncoder;
import com.ralledor.sensors.positioning.autolink.AutolinkHandler;
import com.ralledor.sensors.positioning.azimuth.AzDecoder;
import com.ralledor.sensors.positioning.azimuth.AzEncoder;
import com.ralledor.sensors.positioning.azimuth.AzHandler;
import com.ralledor.sensors.positioning.china.gt02a.GT02ADecoder;
import com.ralledor.sensors.positioning.china.gt02a.GT02AEncoder;
import com.ralledor.sensors.positioning.china.gt02a.GT02AHandler;
import com.ralledor.sensors.positioning.china.tk103.TK103Decoder;
import com.ralledor.sensors.positioning.china.tk103.TK103Encoder;
import com.ralledor.sensors.positioning.china.tk103.TK103Handler;
import com.ralledor.sensors.positioning.cyberglx.CyberGLXDecoder;
import com.ralledor.sensors.positioning.cyberglx.CyberGLXEncoder;
import com.ralledor.sensors.positioning.cyberglx.CyberGLXHandler;
import com.ralledor.sensors.positioning.egts.MinTransDecoder;
import com.ralledor.sensors.positioning.egts.MinTransEncoder;
import com.ralledor.sensors.positioning.egts.MinTransHandler;
import com.ralledor.sensors.positioning.gals.GalsDecoder;
import com.ralledor.sensors.positioning.gals.GalsEncoder;
import com.ralledor.sensors.positioning.gals.GalsHandler;
import com.ralledor.sensors.positioning.geliks.GelixDecoder;
import com.ralledor.sensors.positioning.geliks.GelixEncoder;
import com.ralledor.sensors.positioning.geliks.GelixHandler;
import com.ralledor.sensors.positioning.granit.GranitDecoder;
import com.ralledor.sensors.positioning.granit.GranitEncoder;
import com.ralledor.sensors.positioning.granit.GranitHandler;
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
import com.ralledor.sensors.positioning.tachodc20.TachoDC20Decoder;
import com.ralledor.sensors.positioning.tachodc20.TachoDC20Encoder;
import com.ralledor.sensors.positioning.tachodc20.TachoDC20Handler;
import com.ralledor.sensors.positioning.teltonika.TeltonikaDecoder;
import com.ralledor.sensors.positioning.teltonika.TeltonikaEncoder;
import com.ralledor.sensors.positioning.teltonika.TeltonikaHandler;
import com.ralledor.sensors.positioning.wialonips.WialonIPSDecoder;
import com.ralledor.sensors.positioning.wialonips.WialonIPSEncoder;
import com.ralledor.sensors.positioning.wialonips.WialonIPSHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Registry mapping a protocol name to the codec encoder, decoder and I/O handler classes that
 * serve it. Lookups are by exact, case-sensitive key, so a name must match one of the constants
 * below character for character.
 */
public class ProtocolsFactory {

	/**
	 * MessageFormat-style template; {0} is replaced with the protocol name.
	 */
	public static final String NO_ENCODER_MSG = "\"{0}\" protocol has no an encoder.";

	public static final String NO_DECODER_MSG = "\"{0}\" protocol has no a decoder.";

	public static final String NO_HANDLER_MSG = "\"{0}\" protocol has no a handler.";

	/**
	 * Not read anywhere in this class; any use lies with callers.
	 */
	public static final int DEFAULT_POOL_SIZE = 10;

	/**
	 * Filled once in the static block and never modified afterwards here. HashMap is not
	 * synchronized, so any later writes by subclasses would need external locking if lookups run
	 * concurrently.
	 */
	protected static final Map<String, Class<? extends ProtocolEncoder>> encoders = new HashMap<>();

	protected static final Map<String, Class<? extends ProtocolDecoder>> decoders = new HashMap<>();

	protected static final Map<String, Class<? extends PositioningIoHandler>> handlers = new HashMap<>();

	protected static final String OLD_ASC5 = "oldasc5";

	protected static final String ASC5 = "asc5";

	protected static final String ASC6 = "asc6";

	protected static final String ASC1 = "asc1";

	/**
	 * The key string is "novacom" with a single m, unlike the constant and class names;
	 * configuration must use this spelling.
	 */
	protected static final String NOVACOMM = "novacom";

	protected static final String AUTOGRAPH = "autograph";

	protected static final String TELTONIKA = "teltonika";

	protected static final String AZIMUTH = "azimuth";

	protected static final String WIALONIPS = "wialonips";

	/**
	 * Has no classes of its own; it is registered with the Teltonika decoder, handler and encoder
	 * below.
	 */
	protected static final String GALILEO = "galileo";

	protected static final String GELIKS = "geliks";

	protected static final String GALS = "gals";

	protected static final String NAVIS = "navis";

	/**
	 * The key "cta1" selects the Altsoft classes, so the constant name and the key differ.
	 */
	protected static final String ALTSOFT = "cta1";

	/**
	 * The constant name is spelled MECURY, while the key is "mercury".
	 */
	protected static final String MECURY = "mercury";

	protected static final String MINTRANS = "mintrans";

	protected static final String AUTOLINK = "autolink";

	protected static final String OMNICOM = "omnicom";

	protected static final String SHTRIH_TAHO = "shtrihtaho";

	/**
	 * The key is spelled "tahodc20", while the classes are TachoDC20.
	 */
	protected static final String TAHODC20 = "tahodc20";

	protected static final String GT02A = "gt02a";

	protected static final String TK103 = "tk103";

	protected static final String CYBER_GLX = "cyberglx";

	protected static final String AUTOFON = "autofon";

	protected static final String AMWELL = "amwell";

	protected static final String GRANIT = "granit";

	static {
		// Every protocol gets entries in all three maps, so each supported name has an encoder, a
		// decoder and a handler. Keep the three puts together when adding a protocol, because
		// isSupported checks only the handlers map.
		decoders.put(OLD_ASC5, OldAsc5Decoder.class);
		handlers.put(OLD_ASC5, OldAsc5Handler.class);
		encoders.put(OLD_ASC5, OldAsc5Encoder.class);
		decoders.put(AUTOGRAPH, AutographDecoder.class);
		handlers.put(AUTOGRAPH, AutographHandler.class);
		encoders.put(AUTOGRAPH, AutographEncoder.class);
		decoders.put(GELIKS, GelixDecoder.class);
		handlers.put(GELIKS, GelixHandler.class);
		encoders.put(GELIKS, GelixEncoder.class);
		decoders.put(GALS, GalsDecoder.class);
		handlers.put(GALS, GalsHandler.class);
		encoders.put(GALS, GalsEncoder.class);
		decoders.put(ASC5, Asc5Decoder.class);
		handlers.put(ASC5, Asc5Handler.class);
		encoders.put(ASC5, Asc5Encoder.class);
		decoders.put(NOVACOMM, NovacommDecoder.class);
		handlers.put(NOVACOMM, NovacommHandler.class);
		encoders.put(NOVACOMM, NovacommEncoder.class);
		decoders.put(TELTONIKA, TeltonikaDecoder.class);
		handlers.put(TELTONIKA, TeltonikaHandler.class);
		encoders.put(TELTONIKA, TeltonikaEncoder.class);
		// "galileo" deliberately reuses the Teltonika codec, so a change to Teltonika classes
		// affects both keys.
		decoders.put(GALILEO, TeltonikaDecoder.class);
		handlers.put(GALILEO, TeltonikaHandler.class);
		encoders.put(GALILEO, TeltonikaEncoder.class);
		decoders.put(AZIMUTH, AzDecoder.class);
		handlers.put(AZIMUTH, AzHandler.class);
		encoders.put(AZIMUTH, AzEncoder.class);
		decoders.put(WIALONIPS, WialonIPSDecoder.class);
		handlers.put(WIALONIPS, WialonIPSHandler.class);
		encoders.put(WIALONIPS, WialonIPSEncoder.class);
		decoders.put(ASC6, ASC6Decoder.class);
		handlers.put(ASC6, ASC6Handler.class);
		encoders.put(ASC6, ASC6Encoder.class);
		decoders.put(ASC1, ASC1Decoder.class);
		handlers.put(ASC1, ASC1Handler.class);
		encoders.put(ASC1, ASC1Encoder.class);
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
		decoders.put(AUTOLINK, AutolinkDecoder.class);
		handlers.put(AUTOLINK, AutolinkHandler.class);
		encoders.put(AUTOLINK, AutolinkEncoder.class);
		decoders.put(OMNICOM, OmnicomDecoder.class);
		handlers.put(OMNICOM, OmnicomHandler.class);
		encoders.put(OMNICOM, OmnicomEncoder.class);
		decoders.put(SHTRIH_TAHO, ShtrihDecoder.class);
		handlers.put(SHTRIH_TAHO, ShtrihHandler.class);
		encoders.put(SHTRIH_TAHO, ShtrihEncoder.class);
		decoders.put(TAHODC20, TachoDC20Decoder.class);
		handlers.put(TAHODC20, TachoDC20Handler.class);
		encoders.put(TAHODC20, TachoDC20Encoder.class);
		decoders.put(GT02A, GT02ADecoder.class);
		handlers.put(GT02A, GT02AHandler.class);
		encoders.put(GT02A, GT02AEncoder.class);
		decoders.put(TK103, TK103Decoder.class);
		handlers.put(TK103, TK103Handler.class);
		encoders.put(TK103, TK103Encoder.class);
		decoders.put(CYBER_GLX, CyberGLXDecoder.class);
		handlers.put(CYBER_GLX, CyberGLXHandler.class);
		encoders.put(CYBER_GLX, CyberGLXEncoder.class);
		decoders.put(AUTOFON, AutofonDecoder.class);
		handlers.put(AUTOFON, AutofonHandler.class);
		encoders.put(AUTOFON, AutofonEncoder.class);
		decoders.put(AMWELL, AmwellDecoder.class);
		handlers.put(AMWELL, AmwellHandler.class);
		encoders.put(AMWELL, AmwellEncoder.class);
		decoders.put(GRANIT, GranitDecoder.class);
		handlers.put(GRANIT, GranitHandler.class);
		encoders.put(GRANIT, GranitEncoder.class);
	}

	/**
	 * Support is decided by the handlers map alone; a protocol registered with a handler but no
	 * decoder or encoder would still report true. A null name returns false, since HashMap permits
	 * null lookups.
	 */
	public static boolean isSupported(String aProtocol) {
		return handlers.containsKey(aProtocol);
	}
}

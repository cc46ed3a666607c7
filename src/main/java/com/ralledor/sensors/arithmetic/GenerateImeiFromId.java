package com.ralledor.sensors.arithmetic;

/**
 * Builds fixed-length identifier strings by padding with a lead symbol.
 */
public class GenerateImeiFromId {

	/**
	 * Добавить ведущий символ до нужной длины строки.
	 * 
	 * @param aMsg
	 *            Исходная строка
	 * @param aReqLen
	 *            Требуемая длина сообщения.
	 * @param aSymbol
	 *            Ведущий (добавляемый) символ.
	 * @return Строка длиной $aReqLen начинающаяся на $aSymbol.
	 */
	public static String appendLeadSymbol(String aMsg, int aReqLen,
			String aSymbol) {
		int currLen = aMsg.length();
		// Strings that are already long enough, or longer, are returned unchanged and not
		// truncated.
		if (currLen < aReqLen) {
			String addons = "";
			for (int i = 1; i <= aReqLen - currLen; i++)
				addons += aSymbol;
			// With a multi-character symbol, the result can exceed aReqLen, because the symbol is
			// repeated once per missing character.
			aMsg = addons + aMsg;
		}
		return aMsg;
	}

	/**
	 * Сгенерировать имей из идентификатора приборной панели.
	 * 
	 * @param id
	 *            Идентификатор прибора/контроллера.
	 * @param aSymbol
	 *            Символ, добавляемый в начале.
	 * @return Имей.
	 */
	public static String generateImei(long id, String aSymbol) {
		// Example: id 12345 with "G" gives "GGGGGGGGGG12345". A negative id keeps its '-' sign
		// after the padding.
		return appendLeadSymbol(Long.toString(id), 15, aSymbol);
	}

}

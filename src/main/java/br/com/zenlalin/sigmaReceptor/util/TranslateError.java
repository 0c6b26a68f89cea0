/*
 * Turns a database error message into a Portuguese sentence naming the table or column it
 * mentions. The message is uppercased and searched for known identifiers in a fixed order, and the
 * first match wins. An unmatched message comes back unchanged in its original case, and null gives
 * an empty string.
 */
package br.com.zenlalin.sigmaReceptor.util;

public class TranslateError {

    public static String translateError(String msg) {

        String translatedMsg = "";
        if (msg != null) {
            String original = msg;
            // Searches run on the uppercased copy, so case in the incoming message does not
            // matter; original holds the text returned when nothing matches.
            msg = msg.toUpperCase();

            if (msg.indexOf("RECEPTORA") > -1 && msg.indexOf("table") > -1) {

                translatedMsg = "A tabela 'RECEPTORA' não foi encontrada";

            } else if (msg.indexOf("RECEPTORA_INSTALADA") > -1) {

                translatedMsg = "A tabela 'RECEPTORA_INSTALADA' não foi encontrada";

            } else if (msg.indexOf("NU_PORTA") > -1 && msg.indexOf("PROXY") == -1) {

                // NU_PORTA_PROXY also contains NU_PORTA, so the PROXY exclusion sends such
                // messages on to the NU_PORTA_PROXY branch further down.
                translatedMsg = "O campo 'NU_PORTA' na tabela 'DBRECEPCAOGPRS' não foi encontrado.";

            } else if (msg.indexOf("TP_PROTOCOLO") > -1) {

                translatedMsg = "O campo 'TP_PROTOCOLO' da tabela 'DBRECEPCAOGPRS' não foi encontrado.";

            } else if (msg.indexOf("CD_RECEPTORA") > -1 && msg.indexOf("CEDAO") > -1) {

                // CD_RECEPTORA without CEDAO in the same message falls through to the later
                // checks.
                translatedMsg = "O campo 'CD_RECEPTORA' da tabela 'DBCENTRAL' não foi encontrado.";

            } else if (msg.indexOf("FALHA_AUTENTIC_GPRS") > -1) {

                translatedMsg = "A tabela 'FALHA_AUTENTIC_GPRS' não foi encontrada.";

            } else if (msg.indexOf("NM_SENHA_GPRS") > -1) {

                // For example, Invalid column name 'nm_senha_gprs' uppercases to a match here.
                translatedMsg = "O campo 'NM_SENHA_GPRS'da tabela 'DBCENTRAL' não foi encontrado.";

            } else if (msg.indexOf("NU_TEMPO_CHECK_KEEPALIVE") > -1) {

                translatedMsg = "O campo 'NU_TEMPO_CHECK_KEEPALIVE' da tabela 'DBCENTRAL' não foi encontrado.";

            } else if (msg.indexOf("FG_KEEPALIVE_ATIVA") > -1) {

                translatedMsg = "O campo 'FG_KEEPALIVE_ATIVA' da tabela 'DBCENTRAL' não foi encontrado.";

            } else if (msg.indexOf("FG_RESTAURACAO_KEEPALIVE") > -1) {

                translatedMsg = "O campo 'FG_RESTAURACAO_KEEPALIVE' da tabela 'DBCONFIG' não foi encontrado.";

            } else if (msg.indexOf("FG_PROXY") > -1) {

                translatedMsg = "O campo 'FG_PROXY' da tabela 'DBCONFIG' não foi encontrado.";

            } else if (msg.indexOf("NM_HOST_PROXY") > -1) {

                translatedMsg = "O campo 'NM_HOST_PROXY' da tabela 'DBCONFIG' não foi encontrado.";

            } else if (msg.indexOf("NU_PORTA_PROXY") > -1) {

                translatedMsg = "O campo 'NU_PORTA_PROXY' da tabela 'DBCONFIG' não foi encontrado.";
            } else if (msg.indexOf("NM_USERNAME_PROXY") > -1) {

                translatedMsg = "O campo 'NM_USERNAME_PROXY' da tabela 'DBCONFIG' não foi encontrado.";
            } else if (msg.indexOf("BN_SENHA_PROXY") > -1) {

                translatedMsg = "O campo 'BN_SENHA_PROXY' da tabela 'DBCONFIG' não foi encontrado.";

            } else if (msg.indexOf("BUFFER_COMANDOS_GPRS") > -1) {

                translatedMsg = "A tabela 'BUFFER_COMANDOS_GPRS' não foi encontrada.";
            } else if (msg.indexOf("FG_CONTROLE_KEEPALIVE") > -1) {

                translatedMsg = "O campo 'FG_CONTROLE_KEEPALIVE' da tabela 'DBCONFIG' não foi encontrado.";
            } else {

                translatedMsg = original;
            }

        }

        return translatedMsg;
    }
}

/*
 * Holds fixed Russian-language messages for failures during signature certificate checks, each
 * exposed via getMessage. The first three constants are reusable contact and report fragments that
 * several later constants append to their own text when the enum class initializes.
 */
package ru.vellanix.cryptopro.jcp.sign;

public enum CertificateErrors {
    /**
     * Fragment constants must stay declared before any constant that calls their getMessage(),
     * because an enum constant read before its own initialization is still null.
     */
    CONTACT_ADMIN(
            " Обратитесь к разработчику программного обеспечения, на котором осуществлялось подписание данных."),
    CONTACT_FSS(" Обратитесь в службу поддержки ФСС"),
    MESS_TO_REPORT(" Cообщив следующую информацию:"),

    SELF_SIGNED_CERTIFICATE("В ЭП не может быть использован самозаверенный сертификат."),
    SELF_SIGNED_CA_CERTIFICATE("В ЭП использован сертификат выданный удостоверяющим центром " +
            " не входящим в список доверенных УЦ ФСС."),
    ERROR_BUILDING_CERT_PATH("При проверке сертификата ЭП произошла ошибка. " +
    "Ошибка построение цепочки сертификатов "),
    /**
     * Assembled once at class load as the base text followed by the developer-contact and
     * report-information fragments.
     */
    ERROR_VERIFFING_CERT(
    "При проверке сертификата ЭП произошла ошибка. " +
                    "Ошибка проверки сертификата."+CONTACT_ADMIN.getMessage()+
            MESS_TO_REPORT.getMessage()),
    REVOKED_BY_CRL("Сертификат, использованный в ЭП, найден в списке отозванных сертификатов "+
            CONTACT_ADMIN.getMessage()+ MESS_TO_REPORT.getMessage()),
    CANT_FIND_CRL_FILE("При проверке сертификата ЭП произошла ошибка. " +
    "Не удалось найти/получить доступ к списки отозванных сертификатов УЦ."+CONTACT_FSS.getMessage()),
    CANT_VERIFY_CRL("При проверке сертификата ЭП произошла ошибка. " +
            "Не удалось проверить сертификат по списку отозванных сертификатов УЦ. " +
            CONTACT_FSS.getMessage()+ MESS_TO_REPORT.getMessage()),
    /**
     * Unlike CANT_VERIFY_CRL, this constant adds no contact suffix.
     */
    CANT_GET_DISTRIBUTION_POINTS("При проверке сертификата ЭП произошла ошибка. " +
            "Не удалось проверить сертификат по списку отозванных сертификатов УЦ.");

    /**
     * Set once per constant.
     */
    private final String message;

    CertificateErrors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

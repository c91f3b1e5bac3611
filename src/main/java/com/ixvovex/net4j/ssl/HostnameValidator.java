/*
 * Decides whether a peer host name is covered by an X.509 certificate. subjectHostnameMatches
 * gathers the DNS, IP and RFC 822 entries of the subjectAlternativeName extension through
 * getAlternateServerNames and tries each with serverNameMatches. Only when none matches does it
 * fall back to the subject CN from getCommonName. All methods are static and keep no state beyond
 * the logger.
 */
package com.ixvovex.net4j.ssl;

import java.security.InvalidParameterException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to validate if a hostname is contained in a certificate's subject or as subjectAlternativeName.
 *
 * Hostnames are matched case-insensitively and must be equal to the certificate's name. In case of a certificate
 * hostname starting with a '*.' label, the '*' stands for exactly one label of the hostname, and the remainder of the
 * certificate's name must consist of at least two labels.
 */
class HostnameValidator {
    private static Logger logger = LoggerFactory.getLogger(HostnameValidator.class);

    /**
     * Tag numbers as they appear in element 0 of each list returned by
     * X509Certificate.getSubjectAlternativeNames; getAlternateServerNames switches on them.
     */
    private static final int NAME_ANY = 0;
    private static final int NAME_RFC822 = 1;
    private static final int NAME_DNS = 2;
    private static final int NAME_X400 = 3;
    private static final int NAME_DIRECTORY = 4;
    private static final int NAME_EDI = 5;
    private static final int NAME_URI = 6;
    private static final int NAME_IP = 7;
    private static final int NAME_OID = 8;

    /**
     * Throws InvalidParameterException for any non-X.509 certificate, and an unchecked
     * RuntimeException if the alternative names cannot be parsed. The CN is still consulted when
     * SAN entries exist but none of them matched.
     */
    public static boolean subjectHostnameMatches(Certificate cert, String hostname) {
        String name = "<none>"; // for debugging
        boolean matches = false;
        if (!(cert instanceof X509Certificate)) {
            throw new InvalidParameterException("invalid certificate type");
        }
        X509Certificate x509cert = (X509Certificate) cert;
        Collection<String> alternateServerNames = getAlternateServerNames(x509cert);
        for (String alternateServerName : alternateServerNames) {
            name = alternateServerName;
            matches |= HostnameValidator.serverNameMatches(name, hostname);
            // Stops at the first matching entry, taken in the certificate's order.
            if (matches)
                break;
        }
        if (!matches) {
            // getCommonName yields an empty string when there is no CN, which matches only an
            // empty hostname.
            name = HostnameValidator.getCommonName(x509cert);
            matches |= HostnameValidator.serverNameMatches(name, hostname);
        }
        return matches;
    }

    static boolean serverNameMatches(String nameFromCertificate, String nameFromConnection) {
        String _cert = nameFromCertificate.toLowerCase();
        String _con = nameFromConnection.toLowerCase();
        if (_cert.startsWith("*.")) {
            String suffix = _cert.substring(1);
            if (suffix.indexOf('.', 1) < 0 || suffix.endsWith(".")) {
                return false;
            }
            if (!_con.endsWith(suffix)) {
                return false;
            }
            String label = _con.substring(0, _con.length() - suffix.length());
            return !label.isEmpty() && label.indexOf('.') < 0;
        }
        return _con.equals(_cert);
    }

    /**
     * Returns the CN value of the subject DN, or an empty string when the DN has no CN or cannot
     * be parsed. LdapName indexes RDNs from the rightmost one, so with several CNs the loop ends
     * on the leftmost CN in the name string.
     */
    static String getCommonName(X509Certificate cert) {
        String dn = cert.getSubjectX500Principal().getName();
        LdapName ldapDN = null;
        Rdn commonName = null;
        try {
            ldapDN = new LdapName(dn);
            for (Rdn rdn : ldapDN.getRdns()) {
                logger.debug("" + rdn.getType() + " -> " + rdn.getValue());
                if ("CN".equals(rdn.getType())) {
                    commonName = rdn;
                }
            }
        }
        catch (InvalidNameException ex) {
            // not relevant
        }
        if (commonName != null)
            return commonName.getValue().toString();

        return "";
    }

    /**
     * Returns DNS, IP address and RFC 822 entries as strings in certificate order and skips all
     * other name types. A certificate without the extension (null from the API) yields an empty
     * list.
     */
    static Collection<String> getAlternateServerNames(X509Certificate cert) {
        List<String> alternateServerNames = new ArrayList<String>();
        Collection altNames = null;
        try {
            altNames = cert.getSubjectAlternativeNames();
        }
        catch (CertificateParsingException ex) {
            throw new RuntimeException("CertificateParsingException", ex);
        }
        if (altNames != null) {
            for (Iterator iter = altNames.iterator(); iter.hasNext();) {
                List lst = (List) iter.next();
                String name = null;
                switch ((Integer) lst.get(0)) {
                case NAME_DNS:
                    name = (String) lst.get(1);
                    break;
                case NAME_IP:
                    name = (String) lst.get(1);
                    break;
                case NAME_ANY:
                    // an otherName comes as its DER encoding, not as a host name
                    continue;
                case NAME_RFC822:
                    name = (String) lst.get(1);
                    break;
                default:
                    continue;
                }
                alternateServerNames.add(name);
            }
        }
        return alternateServerNames;
    }
}

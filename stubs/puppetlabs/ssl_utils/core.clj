;; Stand-in for the maker's SSL utilities (puppetlabs.ssl-utils.core) over BouncyCastle: PEM
;; reading and writing of keys and CRLs, encrypted PKCS#8, and the type predicates callers use.
(ns puppetlabs.ssl-utils.core
  (:import (java.io Reader StringReader StringWriter)
           (java.security.cert X509Certificate X509CRL)
           (org.bouncycastle.asn1.pkcs PrivateKeyInfo)
           (org.bouncycastle.asn1.x509 Extension SubjectPublicKeyInfo)
           (org.bouncycastle.cert X509CRLHolder)
           (org.bouncycastle.cert.jcajce JcaX509CRLConverter)
           (org.bouncycastle.jce.provider BouncyCastleProvider)
           (org.bouncycastle.openssl PEMKeyPair PEMParser)
           (org.bouncycastle.openssl.jcajce JcaPEMKeyConverter JcaPEMWriter JcaPKCS8Generator
                                            JceOpenSSLPKCS8DecryptorProviderBuilder
                                            JceOpenSSLPKCS8EncryptorBuilder)
           (org.bouncycastle.pkcs PKCS10CertificationRequest PKCS8EncryptedPrivateKeyInfo)))

(def ^:private ^java.security.Provider provider (BouncyCastleProvider.))

(defn- read-pem-object
  "Returns the first PEM object in `pem`, or throws IllegalArgumentException when there is none."
  [^String pem]
  (with-open [parser (PEMParser. (StringReader. pem))]
    (or (.readObject parser)
        (throw (IllegalArgumentException. "No PEM object found")))))

(defn- key-converter ^JcaPEMKeyConverter []
  (doto (JcaPEMKeyConverter.) (.setProvider provider)))

(defn pkcs8-pem-str->private-key
  "Decrypts an encrypted PKCS#8 PEM with `passphrase` and returns the PrivateKey. A wrong
   passphrase throws PKCSException; a PEM of another kind throws IllegalArgumentException."
  [pem ^String passphrase]
  (let [obj (read-pem-object pem)]
    (when-not (instance? PKCS8EncryptedPrivateKeyInfo obj)
      (throw (IllegalArgumentException. "PEM is not an encrypted PKCS#8 private key")))
    (let [decryptor (-> (JceOpenSSLPKCS8DecryptorProviderBuilder.)
                        (.setProvider provider)
                        (.build (.toCharArray passphrase)))]
      (.getPrivateKey (key-converter)
                      (.decryptPrivateKeyInfo ^PKCS8EncryptedPrivateKeyInfo obj decryptor)))))

(defn- write-pem ^String [obj]
  (let [sw (StringWriter.)]
    (with-open [w (JcaPEMWriter. sw)]
      (.writeObject w obj))
    (str sw)))

(defn private-key->pkcs8-pem-str
  "Returns `private-key` as a PKCS#8 PEM encrypted with AES-256-CBC under `passphrase`."
  [private-key ^String passphrase]
  (let [encryptor (-> (JceOpenSSLPKCS8EncryptorBuilder. JcaPKCS8Generator/AES_256_CBC)
                      (.setProvider provider)
                      (.setPassword (.toCharArray passphrase))
                      (.build))]
    (write-pem (JcaPKCS8Generator. private-key encryptor))))

(defn pem-str->private-key
  "Returns the PrivateKey of an unencrypted PEM, PKCS#1 or PKCS#8."
  [pem]
  (let [obj (read-pem-object pem)]
    (cond
      (instance? PEMKeyPair obj) (.getPrivate (.getKeyPair (key-converter) obj))
      (instance? PrivateKeyInfo obj) (.getPrivateKey (key-converter) obj)
      :else (throw (IllegalArgumentException. "PEM is not an unencrypted private key")))))

(defn pem-str->public-key
  "Returns the PublicKey of a public key PEM."
  [pem]
  (let [obj (read-pem-object pem)]
    (if (instance? SubjectPublicKeyInfo obj)
      (.getPublicKey (key-converter) obj)
      (throw (IllegalArgumentException. "PEM is not a public key")))))

(defn pem->crls
  "Returns the X509CRLs of the PEM read from `reader`, skipping other objects."
  [^Reader reader]
  (let [parser    (PEMParser. reader)
        converter (doto (JcaX509CRLConverter.) (.setProvider provider))]
    (loop [crls []]
      (if-let [obj (.readObject parser)]
        (recur (if (instance? X509CRLHolder obj) (conj crls (.getCRL converter obj)) crls))
        crls))))

(defn certificate? [x] (instance? X509Certificate x))
(defn certificate-request? [x] (instance? PKCS10CertificationRequest x))
(defn extension? [x] (instance? Extension x))
(defn certificate-revocation-list? [x] (instance? X509CRL x))

;; Each test goes through with-storage to call-with-storage, which drops and recreates the public
;; schema, writes a passphrase file, starts the service over config, and stops it in a finally
;; block even when assertions fail. start! blocks on the :critical status, so callers see a running
;; service. make-cert and crl-pem build BouncyCastle objects that ->pem turns into the PEM strings
;; the protocol stores.
(ns puppetlabs.services.ca.storage-test-utils
  "Starts the database storage service as the example host does, over a fresh schema of the
   ca_test database that .ci/run creates, and makes keys, certificates and CRLs for tests."
  (:require [clojure.java.jdbc :as jdbc]
            [puppetlabs.services.ca.database-storage-example :as example]
            [puppetlabs.ssl-utils.core :as utils]
            [puppetlabs.trapperkeeper.services :as tk-services])
  (:import (java.io File)
           (java.math BigInteger)
           (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)
           (java.security KeyPairGenerator)
           (java.util Date)
           (org.bouncycastle.asn1.x500 X500Name)
           (org.bouncycastle.asn1.x509 CRLReason Extension)
           (org.bouncycastle.cert X509v2CRLBuilder)
           (org.bouncycastle.cert.jcajce JcaX509CertificateConverter JcaX509CRLConverter
                                         JcaX509ExtensionUtils JcaX509v3CertificateBuilder)
           (org.bouncycastle.operator.jcajce JcaContentSignerBuilder)))

;; Fixed local credentials; config drops :subprotocol before handing the remaining keys to the
;; service.
(def db-spec {:subprotocol "postgresql" :subname "//localhost:5432/ca_test" :user "ca" :password "ca"})

(defn temp-dir ^File []
  (.toFile (Files/createTempDirectory "ca-test" (make-array FileAttribute 0))))

(defn reset-schema!
  "Drops every table of the test database."
  []
  ;; CASCADE removes every table, including schema_migrations, so each start reruns all migrations
  ;; from scratch.
  (jdbc/db-do-commands db-spec ["DROP SCHEMA public CASCADE" "CREATE SCHEMA public"]))

(defn passphrase-file
  "A new passphrase file holding `passphrase`; returns its path."
  [passphrase]
  ;; Each call gets its own temporary directory, so the .new and .bak siblings created during
  ;; rotation never collide between tests.
  (let [f (File. (temp-dir) "passphrase")]
    (spit f passphrase)
    (str f)))

;; The keyword arguments are merged last and override the defaults, so (config p
;; :migration-wait-timeout-ms "5000") replaces the 60000.
(defn config
  "Service config over the test database, with `db-settings` merged into its database settings."
  [passphrase-path & {:as db-settings}]
  {:global {:replication-mode "none"}
   :certificate-authority
   {:database (merge (dissoc db-spec :subprotocol)
                     {:private-key-passphrase-file passphrase-path
                      :migration-wait-timeout-ms 60000}
                     db-settings)}})

(defn start!
  "Starts the services over `config` and waits until ready; returns [storage host]."
  [config]
  (let [host (atom {})
        storage (example/start-storage-service config host)]
    (example/await-status host :critical)
    [storage host]))

(defn call-with-storage
  "Calls (f storage host passphrase-path) with a service started over an empty schema, then stops it."
  [f]
  (reset-schema!)
  (let [path (passphrase-file "secret")
        [storage host] (start! (config path))]
    ;; The finally stops the service even when an assertion throws, so the next test's
    ;; reset-schema! is not left competing with live connections.
    (try (f storage host path)
         (finally (tk-services/stop-service storage)))))

;; An omitted host or path becomes _, so the generated function always takes the three arguments
;; that call-with-storage passes.
(defmacro with-storage
  [[storage host path] & body]
  `(call-with-storage (fn [~storage ~(or host '_) ~(or path '_)] ~@body)))

;; Generates a fresh 2048-bit RSA pair on each call.
(defn key-pair [] (.generateKeyPair (doto (KeyPairGenerator/getInstance "RSA") (.initialize 2048))))

(defn make-cert
  "A certificate for subject-kp's public key signed with issuer-kp's private key."
  [subject-kp issuer-kp {:keys [ski? aki? serial not-after]}]
  (let [utils (JcaX509ExtensionUtils.)
        builder (JcaX509v3CertificateBuilder. (X500Name. "CN=issuer") (biginteger (or serial 1))
                                              (Date. (- (System/currentTimeMillis) 86400000))
                                              (or not-after (Date. (+ (System/currentTimeMillis) 86400000)))
                                              (X500Name. "CN=subject") (.getPublic subject-kp))]
    (when ski? (.addExtension builder Extension/subjectKeyIdentifier false
                              (.createSubjectKeyIdentifier utils (.getPublic subject-kp))))
    (when aki? (.addExtension builder Extension/authorityKeyIdentifier false
                              (.createAuthorityKeyIdentifier utils (.getPublic issuer-kp))))
    (.getCertificate (JcaX509CertificateConverter.)
                     (.build builder (.build (JcaContentSignerBuilder. "SHA256withRSA") (.getPrivate issuer-kp))))))

;; Dereferences ssl-utils' private write-pem var so it can be called directly.
(def ->pem @#'utils/write-pem)

(defn crl-pem
  "PEM of a CRL signed with issuer-kp that revokes `serials`."
  [issuer-kp serials]
  ;; thisUpdate is now and no nextUpdate is set; each serial is revoked as of now with reason
  ;; keyCompromise.
  (let [builder (X509v2CRLBuilder. (X500Name. "CN=issuer") (Date.))]
    (doseq [serial serials]
      (.addCRLEntry builder (biginteger serial) (Date.) CRLReason/keyCompromise))
    (->pem (.getCRL (JcaX509CRLConverter.)
                    (.build builder (.build (JcaContentSignerBuilder. "SHA256withRSA") (.getPrivate issuer-kp)))))))

;; Shared CA definitions: Prismatic Schema types for CA settings and certificate status results,
;; OID and permission constants, and duration-string parsing into seconds. File helpers build cert
;; and CSR paths, create directories and replace the legacy CA directory with a symlink. Key
;; helpers read SKI and AKI hex strings and check that a private key matches a public key.
;; Activity-reporting helpers build one record shape and pass it to a caller-supplied report
;; function. Others throttle the pending-CSR warning through an atom, detect signs of a prior CA on
;; disk, and invoke CRL change callbacks without letting one failure stop the rest.
(ns puppetlabs.puppetserver.certificate-authority
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [clj-time.format :as time-format]
            [schema.core :as s]
            [puppetlabs.i18n.core :refer [trs]]
            [puppetlabs.puppetserver.ringutils :as ringutils]
            [puppetlabs.services.protocols.ca-storage :as ca-storage]
            [puppetlabs.ssl-utils.core :as utils])
  (:import (java.io ByteArrayOutputStream File FileNotFoundException)
           (java.nio.file Files LinkOption)
           (java.nio.file.attribute FileAttribute)
           (java.security PrivateKey PublicKey Signature)
           (java.security.cert X509Certificate)
           (org.bouncycastle.asn1.x509 AuthorityKeyIdentifier SubjectKeyIdentifier)
           (org.bouncycastle.cert.jcajce JcaX509ExtensionUtils)
           (org.bouncycastle.pkcs PKCS10CertificationRequest)
           (org.bouncycastle.util.encoders Hex)))

;; Schemas and constants

(def default-crl-cache-max-bytes
  "Default maximum CRL PEM byte length to hold in the in-process !crl-cache and
   the filesystem CRL parsed-object cache. CRLs exceeding this threshold are read
   from storage on demand rather than cached in the JVM heap. 10 MB.

   NOTE: filesystem-storage-service has its own identically-valued copy of this
   constant. If you change this value, update the sibling def in
   puppetlabs.services.ca.filesystem-storage-service as well."
  ;; 10 × 1024 × 1024 = 10,485,760 bytes.
  (* 10 1024 1024))

;; Groups 1 and 2 capture the number and the unit of one pair, which duration-str->sec
;; destructures.
(def digits-with-unit-pattern #"(\d+)(y|d|h|m|s)")
;; Matched against the whole string, so anything other than back-to-back number/unit pairs fails.
(def repeated-digits-with-unit-pattern #"((\d+)(y|d|h|m|s))+")

(defn duration-string?
  "Returns true if string is formatted with duration string pairs only, otherwise returns nil.
   Ignores whitespace."
  [maybe-duration-string]
  ;; Example: "1d 2h" becomes "1d2h" and matches; "1d 2x" or a non-string gives nil.
  (when (and (string? maybe-duration-string)
             (re-matches repeated-digits-with-unit-pattern
                         (str/replace maybe-duration-string #"\s" "")))
    true))

(def ^:private seconds-per-unit
  {"y" (* 365 24 60 60) "d" (* 24 60 60) "h" (* 60 60) "m" 60 "s" 1})

(defn duration-str->sec
  "Converts a string containing any combination of duration string pairs in the format '<num>y' '<num>d' '<num>m' '<num>h' '<num>s'
   to a total number of seconds.
   nil is returned if the input is not a string or not a string containing any valid duration string pairs."
  [string-input]
  (when (duration-string? string-input)
    ;; Example: "1d 2h" → 1 × 86400 + 2 × 3600 = 93600. A number too large for a long makes
    ;; parseLong throw NumberFormatException, and an overflowing product throws
    ;; ArithmeticException.
    (reduce + (for [[_ n unit] (re-seq digits-with-unit-pattern (str/replace string-input #"\s" ""))]
                ;; Units map through seconds-per-unit, where a year is a fixed 365 days.
                (* (Long/parseLong n) (seconds-per-unit unit))))))

(defn get-ca-ttl
  "Returns ca-ttl value as an integer. If a value is set in certificate-authority that value is returned.
   Otherwise puppet config setting is returned"
  [puppetserver certificate-authority]
  ;; if-some treats any non-nil value, false included, as set in certificate-authority.
  (let [ttl (if-some [ca-value (:ca-ttl certificate-authority)] ca-value (:ca-ttl puppetserver))]
    ;; Strings such as "5y" become 157680000; an unparseable string yields nil, and numbers pass
    ;; through unchanged.
    (if (string? ttl) (duration-str->sec ttl) ttl)))

(def AutoSignInput (s/cond-pre s/Bool s/Str))

(def AutoSignMode
  "Explicit autosign mode configured via certificate-authority.autosign in ca.conf.
   Special values: \"disabled\" (never sign), \"enabled\" (always sign), \"rules\"
   (consult storage autosign rules). Any other string is treated as an absolute path
   to an autosign script invoked without filesystem permission-bit detection."
  s/Str)

;; cond-pre picks the branch by checking the value's class against each listed type.
(def CertificateOrCSR (s/cond-pre X509Certificate PKCS10CertificationRequest))

(def TTLDuration (s/cond-pre s/Int s/Str))

(def MasterSettings
  "Settings from Puppet that are necessary for SSL initialization on the master.
   Most of these are files and directories within the SSL directory, excluding
   the CA directory and its contents; see `CaSettings` for more information.
   All of these are Puppet configuration settings."
  {:certdir s/Str
   :dns-alt-names s/Str
   :hostcert s/Str
   :hostcrl s/Str
   :hostprivkey s/Str
   :hostpubkey s/Str
   :keylength s/Int
   :localcacert s/Str
   :privatekeydir s/Str
   :requestdir s/Str
   :csr-attributes s/Str})

(def AccessControl
  "Defines which clients are allowed access to the various CA endpoints.
   Each endpoint has a sub-section containing the client whitelist.
   Currently we only control access to the certificate_status(es) endpoints."
  {(s/optional-key :certificate-status) ringutils/WhitelistSettings})

(defn positive-integer?
  [i]
  (and (integer? i) (pos? i)))

(def PosInt
  "Any integer z in Z where z > 0."
  ;; The symbol is the name schema reports when validation fails.
  (s/pred positive-integer? 'positive-integer?))

(defn non-negative-integer?
  [i]
  (and (integer? i) (not (neg? i))))

(def NonNegInt
  "Any integer z in Z where z >= 0."
  (s/pred non-negative-integer? 'non-negative-integer?))

(def LockTimeoutSecondsOrNonBlocking
  "Schema for a per-call lock-timeout value: 0 (non-blocking sentinel — fail immediately
   if the lock is already held) OR any integer in [1, 3600].
   Rejects Long/MAX_VALUE and other large values because tryLock's internal deadline
   computation (System.nanoTime() + nanoseconds) overflows to a negative long for very
   large second values, causing tryLock to return false immediately (instant 503) instead
   of waiting.
   See also puppetlabs.services.ca.filesystem-storage-service/LockTimeoutSeconds, the
   stored-config equivalent (excludes 0).
   Zero is valid here but not in stored config because callers explicitly opt into
   try-and-fail-immediately semantics by passing 0."
  ;; Both 0 and 3600 are accepted; negative values, values above 3600 and non-integers fail.
  (s/pred #(and (integer? %) (<= 0 % 3600)) 'lock-timeout-seconds-or-non-blocking?))

(def CaSettings
  "Settings from Puppet that are necessary for CA initialization
   and request handling during normal Puppet operation.
   Most of these are Puppet configuration settings."
  {:access-control (s/maybe AccessControl)
   :allow-authorization-extensions s/Bool
   :allow-duplicate-certs s/Bool
   :allow-subject-alt-names s/Bool
   :allow-auto-renewal s/Bool
   :auto-renewal-cert-ttl TTLDuration
   :autosign AutoSignInput
   :autosign-mode (s/maybe AutoSignMode)
   :cacert (s/maybe s/Str)
   :cadir s/Str
   :cakey (s/maybe s/Str)
   :ca-name s/Str
   :ca-ttl s/Int
   :confdir (s/maybe s/Str)
   :enable-infra-crl s/Bool
   :gem-path s/Str
   :keylength s/Int
   :manage-internal-file-permissions s/Bool
   :max-pending-csrs NonNegInt
   :pending-csr-warn-state clojure.lang.Atom
   :ruby-load-path [s/Str]
   :allow-header-cert-info s/Bool})

(def DesiredCertificateState
  "The pair of states that may be submitted to the certificate
   status endpoint for signing and revoking certificates."
  (s/enum :signed :revoked))

(def CertificateState
  "The list of states a certificate may be in."
  (s/enum "requested" "signed" "revoked"))

(def CertificateDetails
  "CA and client certificate details; notAfter, notBefore and serial values."
  {:not_after s/Str
   :not_before s/Str
   :serial_number s/Int})

(def CertificateStatusResult
  "Various information about the state of a certificate or
   certificate request that is provided by the certificate
   status endpoint."
  ;; The base keys are always required; the detail keys are merged in as optional below.
  (merge {:name s/Str
          :state CertificateState
          :dns_alt_names [s/Str]
          :subject_alt_names [s/Str]
          :authorization_extensions {s/Str s/Str}
          :fingerprint s/Str
          :fingerprints {s/Keyword s/Str}}
         ;; Rewrites each CertificateDetails key as optional, so a result without not_after,
         ;; not_before or serial_number (such as a pending request) still validates.
         (into {} (for [[k v] CertificateDetails] [(s/optional-key k) v]))))

;; Predicate schemas: a value passes when the ssl-utils check returns truthy.
(def Certificate (s/pred utils/certificate?))
(def CertificateRequest (s/pred utils/certificate-request?))
(def Extension (s/pred utils/extension?))
;; Requires :key-identifier as a sequence of Byte values and allows any other keyword keys.
(def KeyIdExtension {:key-identifier [Byte] s/Keyword s/Any})
(def CertificateRevocationList (s/pred utils/certificate-revocation-list?))

(def OutcomeInfo
  "Generic map of outcome & message for API consumers"
  {:outcome (s/enum :success :not-found :error)
   :message s/Str})

(def OIDMappings {s/Str s/Keyword})

(def default-allow-subj-alt-names false)
(def default-allow-auth-extensions false)
(def default-auto-ttl-renewal "90d")
;; Computed at load time: 90 × 86400 = 7,776,000 seconds.
(def default-auto-ttl-renewal-seconds (duration-str->sec default-auto-ttl-renewal))
(def crl-expiration-window-days 30)

(def default-max-pending-csrs
  "Default cap on the number of pending CSRs storage will hold at once.
   0 disables the cap."
  50000)

(def pending-csr-warn-interval-ms
  "Minimum time between repeated pending-CSR-limit warning log lines."
  ;; 60,000 ms, one minute.
  (* 60 1000))

(defn make-pending-csr-warn-state
  []
  ;; A nil :last-warn-ms lets the first limit hit log immediately.
  (atom {:last-warn-ms nil}))

(def ssl-server-cert
  "OID which indicates that a certificate can be used as an SSL server
  certificate."
  "1.3.6.1.5.5.7.3.1")

(def ssl-client-cert
  "OID which indicates that a certificate can be used as an SSL client
  certificate."
  "1.3.6.1.5.5.7.3.2")

(def puppet-oid-arc
  "The parent OID for all Puppet Labs specific X.509 certificate extensions."
  "1.3.6.1.4.1.34380.1")

(def ppRegCertExt
  "The OID for the extension with shortname 'ppRegCertExt'."
  "1.3.6.1.4.1.34380.1.1")

(def ppPrivCertExt
  "The OID for the extension with shortname 'ppPrivCertExt'."
  "1.3.6.1.4.1.34380.1.2")

(def ppAuthCertExt
  "The OID for the extension with shortname 'ppAuthCertExt'."
  "1.3.6.1.4.1.34380.1.3")

(def subject-alt-names-oid "2.5.29.17")

(def cli-auth-oid "1.3.6.1.4.1.34380.1.3.39")

(def puppet-short-names
  "A mapping of Puppet extension short names to their OIDs. These appear in
  csr_attributes.yaml."
  {:pp_uuid "1.3.6.1.4.1.34380.1.1.1"
   :pp_instance_id "1.3.6.1.4.1.34380.1.1.2"
   :pp_image_name "1.3.6.1.4.1.34380.1.1.3"
   :pp_preshared_key "1.3.6.1.4.1.34380.1.1.4"
   :pp_cost_center "1.3.6.1.4.1.34380.1.1.5"
   :pp_product "1.3.6.1.4.1.34380.1.1.6"
   :pp_project "1.3.6.1.4.1.34380.1.1.7"
   :pp_application "1.3.6.1.4.1.34380.1.1.8"
   :pp_service "1.3.6.1.4.1.34380.1.1.9"
   :pp_employee "1.3.6.1.4.1.34380.1.1.10"
   :pp_created_by "1.3.6.1.4.1.34380.1.1.11"
   :pp_environment "1.3.6.1.4.1.34380.1.1.12"
   :pp_role "1.3.6.1.4.1.34380.1.1.13"
   :pp_software_version "1.3.6.1.4.1.34380.1.1.14"
   :pp_department "1.3.6.1.4.1.34380.1.1.15"
   :pp_cluster "1.3.6.1.4.1.34380.1.1.16"
   :pp_provisioner "1.3.6.1.4.1.34380.1.1.17"
   :pp_region "1.3.6.1.4.1.34380.1.1.18"
   :pp_datacenter "1.3.6.1.4.1.34380.1.1.19"
   :pp_zone "1.3.6.1.4.1.34380.1.1.20"
   :pp_network "1.3.6.1.4.1.34380.1.1.21"
   :pp_securitypolicy "1.3.6.1.4.1.34380.1.1.22"
   :pp_cloudplatform "1.3.6.1.4.1.34380.1.1.23"
   :pp_apptier "1.3.6.1.4.1.34380.1.1.24"
   :pp_hostname "1.3.6.1.4.1.34380.1.1.25"
   :pp_owner "1.3.6.1.4.1.34380.1.1.26"
   :pp_authorization "1.3.6.1.4.1.34380.1.3.1"
   :pp_auth_role "1.3.6.1.4.1.34380.1.3.13"
   :pp_cli_auth cli-auth-oid})

;; Stands on its own; it is not listed in puppet-short-names.
(def pp_auth_auto_renew-attribute "1.3.6.1.4.1.34380.1.3.2")

(def netscape-comment-value
  "Standard value applied to the Netscape Comment extension for certificates"
  "Puppet Server Internal Certificate")

(def max-ca-ttl
  "The longest valid duration for CA certs, in seconds. 50 standard years."
  1576800000)

(def private-key-perms
  "Posix permissions for all private keys on disk."
  "rw-r-----")

(def public-key-perms
  "Posix permissions for all public keys on disk."
  "rw-r--r--")

(def private-key-dir-perms
  "Posix permissions for the private key directory on disk."
  "rwxr-x---")

;; Files

(defn path-to-cert
  "Return a path to the `subject`s certificate file under the `signeddir`."
  [signeddir subject]
  ;; The subject is inserted without escaping, so a subject containing "/" or ".." changes the
  ;; resulting path.
  (str signeddir "/" subject ".pem"))

(defn path-to-cert-request
  "Return a path to the `subject`s certificate request file under the `csrdir`."
  [csrdir subject]
  ;; Same layout as path-to-cert, with the CSR directory as the base.
  (str csrdir "/" subject ".pem"))

(defn create-parent-directories!
  "Create all intermediate directories present in each of the file paths.
  Throws an exception if the directory cannot be created."
  [paths]
  {:pre [(sequential? paths)]}
  (doseq [path paths]
    ;; A bare filename has no parent and is skipped.
    (when-let [parent (.getParentFile (io/file path))]
      ;; createDirectories does nothing for directories that already exist, so repeated calls are
      ;; harmless.
      (Files/createDirectories (.toPath parent) (make-array FileAttribute 0)))))

(defn input-stream->byte-array
  [input-stream]
  ;; Buffers the whole stream in memory; the input stream is left open for the caller to close.
  (with-open [out (ByteArrayOutputStream.)]
    (io/copy input-stream out)
    (.toByteArray out)))

(defn contains-uppercase?
  "Does the given string contain any uppercase letters?"
  [s]
  ;; Example: "Foo" differs from "foo", so true; digits and symbols alone give false.
  (not= s (str/lower-case s)))

(def inventory-date-formatter (time-format/formatter "YYY-MM-dd'T'HH:mm:ssz"))

(defn- delete-recursively!
  [^File f]
  ;; A symlinked directory is not descended into, so only the link itself is removed and its target
  ;; is left alone.
  (when (and (.isDirectory f) (not (Files/isSymbolicLink (.toPath f))))
    (doseq [child (.listFiles f)] (delete-recursively! child)))
  ;; deleteIfExists also removes an empty directory, so this runs after the children are gone.
  (Files/deleteIfExists (.toPath f)))

(defn symlink-cadir
  "Symlinks the new cadir that ends in 'puppetserver/ca' to the old cadir
  of 'puppet/ssl/ca' for backwards compatibility. Will delete the old cadir
  if it exists. Does nothing if set to a custom value."
  [cadir]
  (let [new-cadir (io/file cadir)]
    ;; Example: cadir "<base>/puppetserver/ca" gives the old path "<base>/puppet/ssl/ca"; any other
    ;; layout leaves the filesystem alone.
    (when (and (= "ca" (.getName new-cadir))
               (= "puppetserver" (some-> new-cadir .getParentFile .getName)))
      (let [old-cadir (io/file (.. new-cadir getParentFile getParentFile) "puppet" "ssl" "ca")]
        ;; NOFOLLOW_LINKS also detects a dangling symlink left by an earlier run, so it is removed
        ;; before the link is recreated.
        (when (Files/exists (.toPath old-cadir) (into-array LinkOption [LinkOption/NOFOLLOW_LINKS]))
          (delete-recursively! old-cadir))
        (Files/createDirectories (.toPath (.getParentFile old-cadir)) (make-array FileAttribute 0))
        ;; createSymbolicLink throws if the old path still exists, which is why it is deleted
        ;; first.
        (Files/createSymbolicLink (.toPath old-cadir) (.toPath new-cadir) (make-array FileAttribute 0))))))

;; Keys

(defn cert->ski-hex
  "Extracts the Subject Key Identifier from `cert` (an X509Certificate) and
   returns it as a lowercase hex string (e.g. \"a1b2c3d4...\").

   Parameters:
     cert - an X509Certificate with a SubjectKeyIdentifier extension

   Returns a lowercase hex string encoding of the SKI bytes.

   Throws IllegalArgumentException if the certificate has no Subject Key
   Identifier extension."
  [cert]
  ;; getExtensionValue returns the DER OCTET STRING wrapper, and parseExtensionValue unwraps it
  ;; before the SKI is decoded.
  (if-let [value (.getExtensionValue ^X509Certificate cert (.getId org.bouncycastle.asn1.x509.Extension/subjectKeyIdentifier))]
    (Hex/toHexString (.getKeyIdentifier (SubjectKeyIdentifier/getInstance
                                         (JcaX509ExtensionUtils/parseExtensionValue value))))
    (throw (IllegalArgumentException. ^String (trs "Certificate has no Subject Key Identifier extension")))))

(defn cert->aki-hex
  "Extracts the Authority Key Identifier from `cert` (an X509Certificate) and
   returns it as a lowercase hex string (e.g. \"a1b2c3d4...\"), or nil when the
   certificate has no Authority Key Identifier extension (e.g. self-signed roots).

   Parameters:
     cert - an X509Certificate

   Returns a lowercase hex string of the key identifier bytes, or nil."
  [cert]
  (when-let [value (.getExtensionValue ^X509Certificate cert (.getId org.bouncycastle.asn1.x509.Extension/authorityKeyIdentifier))]
    ;; An AKI may carry only the issuer name and serial, with no key identifier; some-> then
    ;; returns nil rather than throwing.
    (some-> (AuthorityKeyIdentifier/getInstance (JcaX509ExtensionUtils/parseExtensionValue value))
            .getKeyIdentifier
            Hex/toHexString)))

(defn key-valid-for-cert?
  "Returns true when `private-key` corresponds to `cert-public-key` by signing a
   fixed test vector and verifying with the public key.  Returns false on any
   exception, including algorithm mismatches or a wrong key.

   Parameters:
     private-key     - java.security.PrivateKey (RSA or EC)
     cert-public-key - java.security.PublicKey from the entity certificate

   Returns boolean."
  [^PrivateKey private-key ^PublicKey cert-public-key]
  (try
    ;; Any algorithm other than EC is treated as RSA, so a key of another type fails inside the try
    ;; and yields false.
    (let [algorithm (if (= "EC" (.getAlgorithm private-key)) "SHA256withECDSA" "SHA256withRSA")
          data (.getBytes "key-valid-for-cert? test vector" "UTF-8")
          signer (doto (Signature/getInstance algorithm) (.initSign private-key) (.update data))
          signature (.sign signer)
          verifier (doto (Signature/getInstance algorithm) (.initVerify cert-public-key) (.update data))]
      ;; Only a private key matching the public key produces a signature that verifies.
      (.verify verifier signature))
    (catch Exception _ false)))

(defn- make-signer-fn
  "Returns a signing callback for use with sign-certificate-with-signer.
   Delegates all signing to the storage backend so the CA core never holds
   a PrivateKey object.

   Parameters:
     storage - a CaStorageService implementation

   Returns a function (fn [^bytes data ^String algorithm] -> ^bytes signature)
   that signs `data` using the signer entity's key."
  [storage]
  ;; Closes over `storage`, so every call signs with the key the backend currently considers the
  ;; signer.
  (fn [data algorithm]
    (ca-storage/sign-with-ca-key storage data algorithm)))

(def pattern-match-dot #"\.")
;; Example: "web01" and "_x" match, "-x" does not.
(def pattern-starts-with-alphanumeric-or-underscore #"^[\p{Alnum}_].*")
;; Hyphens are allowed but not last. Example: "web-01" matches, "web-" fails; \z anchors at the
;; absolute end of input, so a trailing newline fails too.
(def pattern-matches-alphanumeric-with-symbols-string #"^[\p{Alnum}\-_]*[\p{Alnum}_]\z")

;; Activity reporting

(defn- activity-record
  [subject ip-address objects event]
  {:service {:id "puppet-ca"}
   :subject {:id subject :name subject}
   :objects (vec objects)
   :events [event]
   :ip_address ip-address})

(defn report-cert-event
  "Fire a certificate lifecycle activity event via `report-activity`.

  Parameters:
    report-activity - 1-arity fn that accepts an ActivityReportingService
                      payload (typically the closure assembled by the CA
                      service's `init`). The closure already swallows
                      service-side exceptions, so this function does not
                      add additional error handling.
    message         - human-readable i18n message used as the activity
                      record's :events[].:message and as the INFO-level
                      log line. Build with `i18n/trsn` at the call site.
    subject         - identity string for the operator who triggered the
                      event (RBAC login, auth name, or \"CA\" for
                      events without an authenticated HTTP context).
    certnames       - sequence of cert subject CNs the event applies to;
                      each becomes an {:type \"node\" :id ... :name ...}
                      object in the activity record.
    ip-address      - client IP from the Ring request, or nil.
    activity-type   - verb string identifying the operation (e.g.
                      \"signed\", \"revoked\"); combined with a fixed
                      suffix to produce the :events[].:type and
                      :events[].:description fields.

  Security invariant:
    This function does NOT sanitize or redact its inputs. Callers MUST
    NOT pass private key PEM, passphrases, or any other secret material;
    activity records are persisted by RBAC and may be visible to other
    operators.

  Returns nil. Logs `message` at INFO level and forwards a
  `{:commit <activity record>}` payload to `report-activity`."
  [report-activity message subject certnames ip-address activity-type]
  (log/info message)
  (report-activity
   {:commit (activity-record subject ip-address
                             ;; Each certname becomes its own node object, so a batch sign reports
                             ;; one object per subject.
                             (map (fn [certname] {:type "node" :id certname :name certname}) certnames)
                             {:type (str activity-type "-certificate")
                              :description (str activity-type "_certificate")
                              :message message})})
  nil)

(defn- extract-signee
  "Extract the signee identity from a Ring request. Prefers the RBAC subject
  login, then the trapperkeeper-authorization name, falling back to \"CA\"
  for events fired outside an authenticated HTTP context."
  [request]
  ;; Order of preference: RBAC login, then the authorization name, then "CA" when neither is
  ;; present, including for a nil request.
  (or (get-in request [:rbac-subject :login])
      (get-in request [:authorization :name])
      "CA"))

(defn generate-cert-message-from-request
  "Extract params from request and create successful cert signing message.
  Returns [message signee subjects ip-address]."
  [request subjects activity-type]
  ;; Example: signee "admin", activity-type "signed", subjects ["a" "b"] gives "Entity admin signed
  ;; 2 certificate(s): a, b".
  (let [signee (extract-signee request)
        ip-address (:remote-addr request)
        message (trs "Entity {0} {1} {2} certificate(s): {3}"
                     signee activity-type (count subjects) (str/join ", " subjects))]
    [message signee subjects ip-address]))

(defn create-report-activity-fn
  [report-activity request]
  ;; The returned two-argument function binds the request once, so handlers can report several
  ;; batches against the same request context.
  (fn [subjects activity-type]
    (let [[message signee subjects ip-address]
          ;; Rebinding `subjects` from the result leaves it unchanged; the vector just comes back
          ;; in reporting order.
          (generate-cert-message-from-request request subjects activity-type)]
      (report-cert-event report-activity message signee subjects ip-address activity-type))))

(defn report-ca-event
  "Fire a generic CA lifecycle activity event via `report-activity`.

  Parameters:
    report-activity - 1-arity fn that accepts an ActivityReportingService
                      payload (typically the closure assembled by the CA
                      service's `init`). The closure already swallows
                      service-side exceptions, so this function does not
                      add additional error handling.
    request         - Ring request map for HTTP-driven events; nil when the
                      event originates outside any HTTP context
                      (e.g., CA initialization at boot).
    event-type      - short event identifier string written to the
                      activity record's :events[].:type field
                      (e.g. \"ca-key-imported\", \"ca-crl-updated\").
    description     - human-readable description used both as the activity
                      record's :events[].:description / :events[].:message
                      and as the INFO-level log line.
    objects         - sequence of `{:type :id :name}` maps describing the
                      resources the event applies to. Each map's :type
                      categorises the resource (e.g. \"ca-key\",
                      \"ca-entity\", \"autosign-rule\", \"ca-crl\"); :id and
                      :name are non-secret identifiers (SKI hex string,
                      certname, alias, scope name, rule literal).

  Security invariant:
    This function does NOT sanitize or redact its inputs — `description`
    and every map in `objects` are forwarded to the activity service
    verbatim. Callers MUST NOT pass private key PEM, passphrase strings,
    or any other secret material; activity records are persisted by RBAC
    and may be visible to other operators. The no-secret invariant is
    enforced at every call site, not by this helper.

  Returns nil. Logs `description` at INFO level and forwards a
  `{:commit <activity record>}` payload to `report-activity`."
  [report-activity request event-type description objects]
  (log/info description)
  (report-activity
   {:commit (activity-record (extract-signee request) (:remote-addr request) objects
                             {:type event-type :description description :message description})})
  nil)

(defn create-ca-activity-fn
  "Returns a 3-arity fn `(event-type description objects)` that fires a CA
  lifecycle activity report tied to `request`. Useful for handlers that
  need to fire one or more events while reusing a single closure over
  the request context.

  Both arguments mirror those passed to `create-report-activity-fn`:
    report-activity - the activity-reporting closure from the CA service
    request         - Ring request map providing signee + IP context"
  [report-activity request]
  ;; Each call forwards one event; the request is captured once when the closure is built.
  (fn [event-type description objects]
    (report-ca-event report-activity request event-type description objects)))

;; CSRs

(defn- get-csr-or-throw
  "Return the PEM string for the subject's CSR, or throw FileNotFoundException
  if no CSR exists. An IllegalArgumentException from storage (e.g. unsafe
  certname) is also converted to FileNotFoundException to satisfy the contract."
  [storage subject]
  ;; A thunk, so each throw creates a fresh exception with its own stack trace.
  (let [not-found #(FileNotFoundException. (trs "Could not find certificate request for {0}" subject))
        pem (try (ca-storage/get-csr storage subject)
                 ;; Storage signals an invalid certname with IllegalArgumentException; callers only
                 ;; ever see FileNotFoundException.
                 (catch IllegalArgumentException _ (throw (not-found))))]
    ;; A nil PEM, meaning no CSR stored, also throws.
    (or pem (throw (not-found)))))

(defn maybe-warn-pending-csr-limit!
  "Logs a throttled WARN when the pending-CSR cap has been reached.
   Never logs the rejected subject — see PE-44719/PE-44721.

   Uses `swap-vals!` (rather than comparing `now` against the swapped-in
   value by equality) to detect whether *this* call actually performed the
   update — two calls landing in the same millisecond would otherwise both
   satisfy an equality check against `now`, bypassing the throttle."
  [pending-csr-warn-state max]
  (let [now (System/currentTimeMillis)
        [old new] (swap-vals! pending-csr-warn-state
                              ;; The update function may be retried under contention, so it must
                              ;; stay free of side effects; logging happens after the swap.
                              (fn [{:keys [last-warn-ms] :as state}]
                                (if (or (nil? last-warn-ms)
                                        ;; Example: last warning at t=0; a call at t=30000 keeps
                                        ;; the state (30000 < 60000), while one at t=60000 replaces
                                        ;; it and logs.
                                        (>= (- now last-warn-ms) pending-csr-warn-interval-ms))
                                  (assoc state :last-warn-ms now)
                                  state)))]
    ;; An unchanged state is returned as the same object, so identical? tells whether this call won
    ;; the update.
    (let [warned? (not (identical? old new))]
      (when warned?
        (log/warn (trs "The limit of {0} pending certificate requests has been reached; new requests are rejected until some are signed or deleted." max)))
      warned?)))

;; Prior CA evidence

(def migration-sentinel-filename
  "Filename of the migration sentinel written by puppetserver-ca-cli-private's
   `storage --cleanup-fs` (PE-45426), matching its own
   MIGRATION_SENTINEL_FILENAME constant. Written to confdir rather than
   cadir because --cleanup-fs removes cadir entirely -- confdir is a stable
   location that survives the cleanup, unlike the cadir evidence the guard
   below originally relied on alone (PE-45425)."
  "ca_storage_migrated")

(defn- cadir-contains-ca-material?
  "True if CA cert or key material exists at the filesystem paths recorded in
   `settings`. Used only by the database-empty-with-populated-cadir init
   guard below — the filesystem backend never needs this since its own
   ca-init-state already reads these same paths directly."
  [{:keys [cacert cakey]}]
  ;; str/blank? is true for nil, so unset settings are skipped; either the cert or the key existing
  ;; is enough.
  (boolean (some #(and (not (str/blank? %)) (.exists (io/file %))) [cacert cakey])))

(defn- migration-sentinel-path
  "Full path to the migration sentinel (PE-45426) under confdir, or nil if
   confdir is nil or blank. Centralized so the path the guard checks and the
   path reported as evidence in database-empty-with-cadir-error can't drift
   apart from each other."
  [confdir]
  (when-not (str/blank? confdir)
    ;; io/file joins confdir and the filename with the platform separator.
    (str (io/file confdir migration-sentinel-filename))))

(defn- migration-sentinel-present?
  "True if the migration sentinel (PE-45426) exists in confdir. A node whose
   operator ran `puppetserver ca storage --cleanup-fs` after migrating to the
   database backend has this sentinel but no cadir material at all, since
   --cleanup-fs archives and removes cadir -- so this is checked as an
   alternative to, not instead of, cadir-contains-ca-material?."
  [{:keys [confdir]}]
  ;; some-> stops at a nil path, so a blank confdir counts as no sentinel.
  (boolean (some-> (migration-sentinel-path confdir) io/file .exists)))

(defn- prior-ca-evidence?
  "True if either the cadir or the migration sentinel shows evidence that
   this node has served a CA before. See cadir-contains-ca-material? (PE-45425)
   and migration-sentinel-present? (PE-45426) for the two independent sources
   of evidence -- a node that ran --cleanup-fs has only the latter."
  [settings]
  ;; Either source alone is enough: cadir material, or just the sentinel after a cleanup.
  (or (cadir-contains-ca-material? settings)
      (migration-sentinel-present? settings)))

;; CRL callbacks

(defn- invoke-crl-callbacks!
  "Invokes each registered callback with metadata. Logs and swallows individual
  callback exceptions so other callbacks still run.

  callbacks-atom is deref'd here (not at the call site) so that callbacks
  registered after the atom was constructed — as on-crl-change does — are
  still picked up. The outer 3-arity guard in fire-crl-callbacks! is a
  disk-read optimisation only, not the authoritative empty check."
  [callbacks-atom crl-name metadata]
  ;; The atom is dereferenced once per invocation, so callbacks registered after the CRL change
  ;; fired are not run for that change.
  (doseq [callback @callbacks-atom]
    (try
      (callback metadata)
      ;; Catches Exception only; an Error thrown by a callback still propagates and skips the
      ;; remaining callbacks.
      (catch Exception e
        (log/error e (trs "CRL change callback for {0} failed" crl-name))))))

(def ^:private csr-validation-failure-kinds
  #{:disallowed-extension :duplicate-cert :hostname-mismatch :invalid-alt-name
    :invalid-extension :invalid-signature :invalid-subject-name})

(defn csr-validation-failure?
  "Does the given object represent a CSR validation failure?
  (thrown from one of the CSR validate-* function, using slingshot)"
  [x]
  ;; Non-map values, including thrown Java exceptions, are never treated as validation failures.
  (and (map? x) (contains? csr-validation-failure-kinds (:kind x))))

(def ^:private known-ca-aliases
  "Canonical aliases probed when building the SKI→alias reverse map for the key
   inventory endpoint. Aliases outside this set are invisible to the listing but
   are still functional for resolution via resolve-alias."
  ["signer" "root"])

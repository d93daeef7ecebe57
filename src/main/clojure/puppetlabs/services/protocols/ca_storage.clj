;; Declares the one protocol through which CA code reaches its storage backend. Each function
;; dispatches on the storage value passed as its first argument. Several methods have two arities,
;; and a backend needs to implement each arity its callers use. CRL readers take the names "full"
;; and "infra", the same names the storage metrics count lookups under, while CRL writers take a
;; subject key id and a scope instead.
(ns puppetlabs.services.protocols.ca-storage)

(defprotocol CaStorageService
  "Storage of the CA's CSRs, certificates, CRLs, CA entities and keys, serial numbers and
   autosign rules."
  (store-csr! [this certname csr-pem] "Stores the CSR PEM for certname.")
  (get-csr [this certname] "Returns the CSR PEM for certname, or nil.")
  (delete-csr! [this certname] "Deletes the CSR for certname.")
  (list-csrs [this] "Returns every stored CSR.")
  ;; count-pending-csrs reads the count this cap is checked against, and
  ;; reconcile-pending-csr-count! realigns that count with what is stored.
  (store-pending-csr! [this certname csr-pem max-pending-csrs]
    "Stores a pending CSR, refusing it once max-pending-csrs are pending (0: no cap).")
  (count-pending-csrs [this] "Returns the number of pending CSRs.")
  (reconcile-pending-csr-count! [this] "Brings any kept pending-CSR count in line with storage.")
  ;; Differs from get-certificate-pem only in the "ca" case, where this method returns the chain.
  (get-certificate [this certname] "Returns the certificate PEM for certname (\"ca\": the CA chain).")
  (get-certificate-pem [this certname] "Returns the certificate PEM for certname, or nil.")
  (get-certificate-by-serial [this serial] "Returns the certificate with the given serial, or nil.")
  ;; The 6-argument form takes a certificate value alongside its PEM. A caller holding only the PEM
  ;; uses the 5-argument form.
  (store-certificate! [this certname cert-pem serial authority-key-id]
                      [this certname cert cert-pem serial authority-key-id]
    "Stores a signed certificate.")
  (delete-certificate! [this certname] "Deletes the certificate of certname.")
  (list-certificates [this] "Returns every stored certificate.")
  (delete-certificates! [this certnames] "Deletes the certificates of all certnames.")
  (list-certificates-by-state [this state] "Returns the certificates in the given state.")
  (certificate-exists? [this certname] "True when certname has a certificate.")
  (find-valid-serial-numbers [this certname] "Returns the serials of certname's valid certificates.")
  (replace-infra-nodes! [this certnames] "Replaces the infrastructure node list.")
  (add-infra-node! [this certname] "Adds certname to the infrastructure nodes.")
  (remove-infra-node! [this certname] "Removes certname from the infrastructure nodes.")
  (list-infra-nodes [this] "Returns the infrastructure node certnames.")
  (get-expired-serials [this] "Returns the serials of expired certificates.")
  ;; get-crl gives only the PEM. get-crl-with-metadata wraps the same CRL with extra fields under
  ;; :pem.
  (get-crl [this crl-name] "Returns the PEM of the \"full\" or \"infra\" CRL, or nil.")
  (get-crl-with-metadata [this crl-name] "Returns the CRL with its metadata (:pem ...), or nil.")
  ;; Unlike the readers, this method and update-crl! select the CRL by subject-key-id and scope
  ;; rather than by a CRL name.
  (store-crl! [this subject-key-id scope crl-pem] "Stores a CRL PEM under scope.")
  (cert-revoked? [this crl-name cert] "True when cert's serial is revoked in the named CRL.")
  (revoked-serials [this crl-name] "Returns the set of revoked serials of the named CRL.")
  (pending-revoked-serials [this] "Returns revoked serials not yet in the published full CRL.")
  (pending-revocations-detail [this] "Returns the revocation rows not yet in the published full CRL.")
  ;; Revocations recorded here are reported by pending-revoked-serials, pending-revocations-detail
  ;; and serial-pending-revoked? until mark-pending-revocations-published! is called with their
  ;; serials.
  (record-pending-revocations! [this revocations] "Records revocations for the CRL writer.")
  (mark-pending-revocations-published! [this serials] "Marks revocations as published.")
  (serial-pending-revoked? [this serial] "True when serial awaits publication in a CRL.")
  ;; The 5-argument form adds an opts argument. In both forms, update-fn receives the current PEM
  ;; and its result becomes the stored CRL.
  (update-crl! [this subject-key-id scope update-fn]
               [this subject-key-id scope update-fn opts]
    "Replaces the CRL of scope with (update-fn current-pem) in one transaction.")
  (backend-type [this] "Returns the storage backend's keyword.")
  (get-public-key [this ski] "Returns the PublicKey of the CA entity ski, or nil.")
  (get-private-key [this ski] "Returns the decrypted PrivateKey of the CA entity ski, or nil.")
  ;; The 4-argument form stores no private key, so key-present? is false for that entity until
  ;; import-private-key! supplies one.
  (store-ca-entity! [this ski cert-pem public-key-pem]
                    [this ski cert-pem public-key-pem private-key-pem issuer-key-id]
    "Stores a CA entity, with its private key in the 5-argument form.")
  (get-ca-chain [this] [this ski] "Returns the CA chain of the signer, or of ski.")
  (resolve-alias [this alias] "Returns the SKI that alias names, or nil.")
  (key-present? [this ski] "True when the CA entity ski holds a private key.")
  (get-infra-serials [this] "Returns the serials of the infrastructure nodes' certificates.")
  ;; get-serial-number only reports the next serial. claim-new-serial-number! is the method that
  ;; reserves a serial for one caller.
  (get-serial-number [this] "Returns the next serial number.")
  (claim-new-serial-number! [this] "Claims and returns a serial number no other call gets.")
  (fast-forward-serial! [this margin] "Advances the serial counter by margin.")
  (ca-init-state [this enable-infra-crl] "Tells how far the CA has been initialised.")
  (set-entity-alias! [this ski alias] "Points alias at the CA entity ski.")
  (delete-ca-entity! [this ski] "Deletes the CA entity ski.")
  (get-autosign-rules [this] "Returns the autosign rules.")
  (add-autosign-rule! [this rule] "Adds an autosign rule.")
  (replace-autosign-rules! [this rules] "Replaces all autosign rules.")
  (remove-autosign-rule! [this rule] "Removes an autosign rule.")
  (find-valid-serial-numbers-batch [this certnames] "find-valid-serial-numbers for many certnames.")
  (mark-revoked! [this certname serial] "Marks the certificate serial of certname revoked.")
  ;; Without subject-key-id the signer's key is used. With it, the key of that CA entity is used.
  (sign-with-ca-key [this data algorithm] [this data algorithm subject-key-id]
    "Signs data with the signer's key, or with the key of subject-key-id.")
  (import-private-key! [this ski private-key-pem] "Stores the private key of the CA entity ski.")
  (delete-private-key! [this ski] "Deletes the private key of the CA entity ski.")
  (invalidate-caches! [this] "Drops the cached signer SKI and key.")
  (rotate-private-key-passphrase! [this new-passphrase]
    "Re-encrypts every private key under new-passphrase and makes it the passphrase file.")
  ;; f runs only while the lock is held. When another holder has the lock, the keyword is returned
  ;; instead of waiting.
  (try-with-crl-writer-lock [this f]
    "Runs f holding the CRL writer lock; :crl-writer-lock-busy when another holds it."))

;; Reads and writes the CA's PostgreSQL tables through clojure.java.jdbc, mostly as single
;; parameterised statements. Most single-value reads go through `value`, which returns the first
;; column of the first row. Certificate listings go through `cert-rows`, which turns NUMERIC
;; serials back into BigIntegers; serials are converted with `->numeric` on the way in. Writers
;; that run more than one statement (store-pending-csr!, mark-revoked!, update-crl!, the replace-*
;; and batch functions) are only atomic inside the caller's transaction, which also decides how
;; long their row and table locks last. The CRL writer lock is a session advisory lock, so it
;; belongs to one connection rather than to a transaction.
(ns puppetlabs.puppetserver.ca.database-storage
  "SQL for the CA tables created by the migrations in migrations/ca. Every
   function takes a clojure.java.jdbc connection or transaction first; the
   caller decides the transaction boundaries. Serial numbers are BigIntegers
   stored as NUMERIC."
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [puppetlabs.i18n.core :as i18n]
            [slingshot.slingshot :as sling])
  (:import (java.io ByteArrayInputStream)
           (java.math BigDecimal BigInteger)
           (java.security.cert CertificateFactory X509Certificate)
           (java.sql Timestamp)))

;; Key of the PostgreSQL session advisory lock held by the CRL writer.
(def ^:private crl-writer-lock-key 4711001)

;; Accepts anything `biginteger` accepts (long, BigInt, BigInteger) and binds it as BigDecimal, so
;; the driver sends it as NUMERIC.
(defn- ->numeric ^BigDecimal [serial] (BigDecimal. (biginteger serial)))
;; Passes nil through, so a missing row or NULL column yields nil instead of throwing; any
;; fractional part is dropped by toBigInteger.
(defn- ->serial ^BigInteger [n] (when n (.toBigInteger ^BigDecimal (bigdec n))))

(defn- value
  "First column of the first row, or nil."
  [db sql-params]
  ;; With :as-arrays? the first element is the header row of column names, so `second` is the first
  ;; data row and `first` is its first column; both are nil when no row matched.
  (first (second (jdbc/query db sql-params {:as-arrays? true}))))

(defn- parse-certificate ^X509Certificate [^String pem]
  ;; `generateCertificate` reads only the first certificate in the PEM; it throws
  ;; CertificateException when the text is not a certificate.
  (.generateCertificate (CertificateFactory/getInstance "X.509")
                        (ByteArrayInputStream. (.getBytes pem "UTF-8"))))

;; CSRs

(defn store-csr!
  [db certname csr-pem]
  ;; Re-submitting for an existing certname replaces the CSR and clears `pending`, unlike
  ;; store-pending-csr!, which sets it.
  (jdbc/execute! db ["INSERT INTO ca_csrs (certname, csr_pem) VALUES (?, ?)
                      ON CONFLICT (certname) DO UPDATE SET csr_pem = EXCLUDED.csr_pem, pending = FALSE"
                     certname csr-pem])
  nil)

(defn get-csr
  [db certname]
  (value db ["SELECT csr_pem FROM ca_csrs WHERE certname = ?" certname]))

(defn delete-csr!
  [db certname]
  (jdbc/execute! db ["DELETE FROM ca_csrs WHERE certname = ?" certname])
  nil)

(defn list-csrs
  [db]
  (jdbc/query db ["SELECT certname, csr_pem FROM ca_csrs ORDER BY certname"]))

(defn count-pending-csrs
  [db]
  ;; PostgreSQL's count(*) comes back as a bigint, which is coerced here to a Clojure long.
  (long (value db ["SELECT count(*) FROM ca_csrs WHERE pending"])))

(defn store-pending-csr!
  "Stores certname's CSR as pending. With a positive max-pending-csrs, throws
   :max-pending-csrs-exceeded when that many other CSRs are already pending.
   The table lock serialises concurrent callers so the cap holds."
  [db certname csr-pem max-pending-csrs]
  ;; SHARE ROW EXCLUSIVE conflicts with itself, so a second caller waits here until the first
  ;; commits; PostgreSQL only accepts LOCK TABLE inside a transaction block, so `db` must be a
  ;; transaction.
  (jdbc/execute! db ["LOCK TABLE ca_csrs IN SHARE ROW EXCLUSIVE MODE"])
  ;; The caller's own certname is excluded, so re-submitting an already-pending CSR never counts
  ;; against itself. Example: limit 2, with "a" and "b" pending; "a" re-submitting sees 1 and
  ;; passes, while a new "c" sees 2 and throws.
  (let [others (value db ["SELECT count(*) FROM ca_csrs WHERE pending AND certname <> ?" certname])]
    ;; A zero max-pending-csrs turns the cap off.
    (when (and (pos? max-pending-csrs) (>= others max-pending-csrs))
      (sling/throw+ {:kind :max-pending-csrs-exceeded
                     :max-pending-csrs max-pending-csrs
                     :msg (i18n/tru "Too many pending certificate requests ({0}); limit is {1}."
                                    others max-pending-csrs)})))
  ;; Runs only after the cap check passes, while the table lock is still held.
  (jdbc/execute! db ["INSERT INTO ca_csrs (certname, csr_pem, pending) VALUES (?, ?, TRUE)
                      ON CONFLICT (certname) DO UPDATE SET csr_pem = EXCLUDED.csr_pem, pending = TRUE"
                     certname csr-pem])
  nil)

;; Signed certificates

(defn store-certificate!
  "Stores a signed certificate as valid. A serial already stored fails on the
   unique constraint."
  ([db certname cert-pem serial authority-key-id]
   ;; This arity parses the PEM only to read its notAfter date; callers that already hold the
   ;; parsed certificate use the six-argument arity.
   (store-certificate! db certname (parse-certificate cert-pem) cert-pem serial authority-key-id))
  ([db certname ^X509Certificate cert cert-pem serial authority-key-id]
   (jdbc/execute! db ["INSERT INTO ca_signed_certificates
                         (certname, serial, cert_pem, authority_key_id, not_after)
                       VALUES (?, ?, ?, ?, ?)"
                      certname (->numeric serial) cert-pem authority-key-id
                      ;; Converts notAfter to a SQL Timestamp, so get-expired-serials can compare
                      ;; it with now().
                      (Timestamp. (.getTime (.getNotAfter cert)))])
   nil))

(defn get-certificate-pem
  "The PEM of certname's most recently stored certificate, or nil."
  [db certname]
  ;; One certname can have several rows, for example after re-signing; the highest id is the row
  ;; inserted last.
  (value db ["SELECT cert_pem FROM ca_signed_certificates WHERE certname = ? ORDER BY id DESC LIMIT 1"
             certname]))

(defn get-certificate
  [db certname]
  (get-certificate-pem db certname))

(defn get-certificate-by-serial
  [db serial]
  ;; Matches on the NUMERIC serial, so the argument can be any integer type that ->numeric accepts.
  (value db ["SELECT cert_pem FROM ca_signed_certificates WHERE serial = ?" (->numeric serial)]))

(defn certificate-exists?
  [db certname]
  (boolean (value db ["SELECT 1 FROM ca_signed_certificates WHERE certname = ? LIMIT 1" certname])))

(defn delete-certificate!
  [db certname]
  (jdbc/execute! db ["DELETE FROM ca_signed_certificates WHERE certname = ?" certname])
  nil)

(defn delete-certificates-batch!
  [db certnames]
  ;; Issues one DELETE per certname; the whole batch is atomic only inside the caller's
  ;; transaction.
  (doseq [certname certnames]
    (delete-certificate! db certname)))

(defn- cert-rows
  [db where & params]
  ;; `where` is spliced into the SQL text as it stands, so only fixed fragments belong there;
  ;; values go in `params` as placeholders.
  (jdbc/query db (into [(str "SELECT certname, serial, state, not_after, authority_key_id
                              FROM ca_signed_certificates " where " ORDER BY certname, id")]
                       params)
              {:row-fn #(update % :serial ->serial)}))

(defn list-certificates
  [db]
  (cert-rows db ""))

(defn list-certificates-by-state
  [db state]
  (cert-rows db "WHERE state = ?" state))

(defn find-valid-serial-numbers
  [db certname]
  ;; Rows are already ordered by certname and id, so the serials come out in insertion order.
  (map :serial (cert-rows db "WHERE state = 'valid' AND certname = ?" certname)))

(defn find-valid-serial-numbers-batch
  "Map of each certname to its valid serials."
  [db certnames]
  ;; A certname given twice collapses to one key; a certname with no valid certificates maps to an
  ;; empty vector.
  (into {} (for [certname certnames]
             [certname (vec (find-valid-serial-numbers db certname))])))

(defn get-expired-serials
  [db]
  ;; Selects by not_after alone, whatever the certificate's state.
  (map :serial (cert-rows db "WHERE not_after < now()")))

;; Infrastructure nodes

(defn upsert-infra-node!
  [db certname]
  ;; ON CONFLICT DO NOTHING makes repeated calls for the same certname harmless.
  (jdbc/execute! db ["INSERT INTO ca_infra_nodes (certname) VALUES (?) ON CONFLICT DO NOTHING" certname])
  nil)

(defn remove-infra-node!
  [db certname]
  (jdbc/execute! db ["DELETE FROM ca_infra_nodes WHERE certname = ?" certname])
  nil)

(defn replace-infra-nodes!
  [db certnames]
  ;; The delete and the re-inserts replace the whole set together only when the caller runs them in
  ;; one transaction; duplicate certnames in the input are absorbed by the upsert.
  (jdbc/execute! db ["DELETE FROM ca_infra_nodes"])
  (doseq [certname certnames]
    (upsert-infra-node! db certname)))

(defn get-all-infra-certnames
  [db]
  (jdbc/query db ["SELECT certname FROM ca_infra_nodes ORDER BY certname"] {:row-fn :certname}))

(defn get-infra-serials
  [db]
  ;; Only certificates still in the valid state whose certname is currently an infra node.
  (map :serial (cert-rows db "WHERE state = 'valid' AND certname IN (SELECT certname FROM ca_infra_nodes)")))

;; Revocations

(defn- revocation-sql
  [crl-name]
  ;; Any crl-name other than "infra" gets the unfiltered view, which is how "full" behaves.
  (str "SELECT r.serial, r.certname, r.revoked_at FROM ca_revocations r"
       ;; The inner join keeps only revocations whose certname is still listed in ca_infra_nodes.
       (when (= "infra" crl-name)
         " JOIN ca_infra_nodes i ON i.certname = r.certname")))

(defn revoked-serials
  "Revoked serials in the \"full\" CRL's view, or only infra nodes' for \"infra\"."
  [db crl-name]
  (jdbc/query db [(revocation-sql crl-name)] {:row-fn (comp ->serial :serial)}))

(defn cert-serial-revoked?
  [db crl-name serial]
  ;; The WHERE clause is appended after the optional JOIN, so the filter works for both views.
  (boolean (value db [(str (revocation-sql crl-name) " WHERE r.serial = ?") (->numeric serial)])))

(defn revocations-detail
  [db]
  (jdbc/query db [(str (revocation-sql "full") " ORDER BY r.revoked_at, r.serial")]
              {:row-fn #(update % :serial ->serial)}))

(defn mark-revoked!
  "Sets the certificate's state to revoked and records the revocation."
  [db certname serial]
  ;; Touches no row when the certname and serial do not match a stored certificate; the revocation
  ;; is still recorded below.
  (jdbc/execute! db ["UPDATE ca_signed_certificates SET state = 'revoked' WHERE certname = ? AND serial = ?"
                     certname (->numeric serial)])
  ;; ON CONFLICT DO NOTHING makes revoking the same serial twice idempotent.
  (jdbc/execute! db ["INSERT INTO ca_revocations (serial, certname) VALUES (?, ?) ON CONFLICT DO NOTHING"
                     (->numeric serial) certname])
  nil)

(defn record-pending-revocations!
  "Records each {:serial :certname} as revoked."
  [db revocations]
  ;; Each entry runs as its own pair of statements.
  (doseq [{:keys [serial certname]} revocations]
    (mark-revoked! db certname serial)))

(defn try-acquire-crl-writer-advisory-lock!
  "True when this connection got the CRL writer lock."
  [conn]
  ;; Returns at once with false when another session holds the key. Session advisory locks belong
  ;; to the connection, and repeated acquisitions on one session stack, each needing its own
  ;; unlock.
  (value conn ["SELECT pg_try_advisory_lock(?)" crl-writer-lock-key]))

(defn release-crl-writer-advisory-lock!
  [conn]
  ;; Must use the same connection that acquired the lock; on any other session pg_advisory_unlock
  ;; returns false.
  (value conn ["SELECT pg_advisory_unlock(?)" crl-writer-lock-key]))

;; CRLs

(defn get-crl-with-metadata
  [db crl-name]
  ;; Returns a map with :pem, :subject_key_id and :updated_at, or nil when no CRL is stored under
  ;; that name.
  (first (jdbc/query db ["SELECT crl_pem AS pem, subject_key_id, updated_at FROM ca_crls WHERE name = ?"
                         crl-name])))

(defn get-crl
  [db crl-name]
  (:pem (get-crl-with-metadata db crl-name)))

(defn store-crl!
  [db subject-key-id scope crl-pem]
  ;; `scope` is the CRL's name ("full" or "infra"); a re-store overwrites the row and stamps
  ;; updated_at.
  (jdbc/execute! db ["INSERT INTO ca_crls (name, subject_key_id, crl_pem) VALUES (?, ?, ?)
                      ON CONFLICT (name) DO UPDATE SET subject_key_id = EXCLUDED.subject_key_id,
                        crl_pem = EXCLUDED.crl_pem, updated_at = now()"
                     scope subject-key-id crl-pem])
  nil)

(defn update-crl!
  "Replaces the scope's CRL with (update-fn current-pem), the row locked while
   update-fn runs. Returns the new PEM."
  [db subject-key-id scope update-fn]
  ;; FOR UPDATE holds the row lock until the caller's transaction ends, so concurrent updaters of
  ;; the same scope run one after another. With no row yet, update-fn receives nil and store-crl!
  ;; inserts.
  (let [current (value db ["SELECT crl_pem FROM ca_crls WHERE name = ? FOR UPDATE" scope])
        new-pem (update-fn current)]
    (store-crl! db subject-key-id scope new-pem)
    new-pem))

;; CA entities

(defn store-ca-entity!
  ([db ski cert-pem public-key-pem]
   ;; On conflict this arity replaces only the certificate and public key; any stored private key
   ;; and issuer link are kept.
   (jdbc/execute! db ["INSERT INTO ca_entities (subject_key_id, cert_pem, public_key_pem) VALUES (?, ?, ?)
                       ON CONFLICT (subject_key_id) DO UPDATE SET cert_pem = EXCLUDED.cert_pem,
                         public_key_pem = EXCLUDED.public_key_pem"
                      ski cert-pem public-key-pem])
   nil)
  ([db ski cert-pem public-key-pem pkcs8-pem issuer-key-id]
   ;; This arity also overwrites the private key and issuer link, including with nil values.
   (jdbc/execute! db ["INSERT INTO ca_entities
                         (subject_key_id, cert_pem, public_key_pem, private_key_pkcs8_pem, issuer_key_id)
                       VALUES (?, ?, ?, ?, ?)
                       ON CONFLICT (subject_key_id) DO UPDATE SET cert_pem = EXCLUDED.cert_pem,
                         public_key_pem = EXCLUDED.public_key_pem,
                         private_key_pkcs8_pem = EXCLUDED.private_key_pkcs8_pem,
                         issuer_key_id = EXCLUDED.issuer_key_id"
                      ski cert-pem public-key-pem pkcs8-pem issuer-key-id])
   nil))

(defn get-public-key-pem
  [db ski]
  (value db ["SELECT public_key_pem FROM ca_entities WHERE subject_key_id = ?" ski]))

(defn get-private-key-pkcs8-pem
  [db ski]
  (value db ["SELECT private_key_pkcs8_pem FROM ca_entities WHERE subject_key_id = ?" ski]))

(defn key-present?
  [db ski]
  ;; False both for a known entity without a key and for an unknown ski.
  (some? (get-private-key-pkcs8-pem db ski)))

(defn import-private-key!
  "Sets the entity's encrypted key; throws :not-found when ski is unknown."
  [db ski pkcs8-pem]
  ;; execute! returns a sequence of update counts; zero means no entity had this ski.
  (when (zero? (first (jdbc/execute! db ["UPDATE ca_entities SET private_key_pkcs8_pem = ? WHERE subject_key_id = ?"
                                         pkcs8-pem ski])))
    (sling/throw+ {:kind :not-found :msg (i18n/tru "No CA entity {0}" ski)}))
  nil)

(defn delete-private-key!
  [db ski]
  ;; Unlike import-private-key!, an unknown ski is silently a no-op.
  (jdbc/execute! db ["UPDATE ca_entities SET private_key_pkcs8_pem = NULL WHERE subject_key_id = ?" ski])
  nil)

(defn delete-ca-entity!
  "Deletes the entity and its aliases; fails (SQLSTATE 23503) while another
   entity or a signed certificate refers to it."
  [db ski]
  (jdbc/execute! db ["DELETE FROM ca_entities WHERE subject_key_id = ?" ski])
  nil)

(defn get-entities-with-keys-for-update
  [db]
  ;; Locks every keyed entity row in subject_key_id order, so concurrent callers lock rows in the
  ;; same sequence; the locks last until the caller's transaction ends.
  (jdbc/query db ["SELECT subject_key_id, private_key_pkcs8_pem FROM ca_entities
                   WHERE private_key_pkcs8_pem IS NOT NULL ORDER BY subject_key_id FOR UPDATE"]))

(defn set-entity-alias!
  [db ski alias]
  ;; An alias points at exactly one entity; setting it again moves it.
  (jdbc/execute! db ["INSERT INTO ca_entity_aliases (alias, subject_key_id) VALUES (?, ?)
                      ON CONFLICT (alias) DO UPDATE SET subject_key_id = EXCLUDED.subject_key_id"
                     alias ski])
  nil)

(defn resolve-alias
  [db alias]
  (value db ["SELECT subject_key_id FROM ca_entity_aliases WHERE alias = ?" alias]))

(defn resolve-signer-ski
  "SKI of the entity aliased \"signer\", else of the one aliased \"ca\", else nil."
  [db]
  ;; "signer" takes precedence; an instance with only a "ca" alias still resolves.
  (or (resolve-alias db "signer") (resolve-alias db "ca")))

(defn get-ca-chain
  "Certificate PEMs from ski (default: the signer) up through its issuers;
   nil when there is no such entity."
  ([db] (when-let [ski (resolve-signer-ski db)] (get-ca-chain db ski)))
  ([db ski]
   ;; Follows issuer_key_id links upwards. `seen` stops the walk when an entity names itself or an
   ;; earlier entity as issuer. Example: A issued by B, B self-issued, gives [A B].
   (loop [ski ski, seen #{}, chain []]
     (let [row (when (and ski (not (seen ski)))
                 (first (jdbc/query db ["SELECT cert_pem, issuer_key_id FROM ca_entities WHERE subject_key_id = ?"
                                        ski])))]
       (if row
         (recur (:issuer_key_id row) (conj seen ski) (conj chain (:cert_pem row)))
         ;; not-empty turns an unknown starting ski into nil rather than [].
         (not-empty chain))))))

(defn get-ca-chain-pem
  [db]
  (when-let [chain (get-ca-chain db)]
    ;; Each PEM is forced to end with a newline, so concatenated blocks never run together on one
    ;; line.
    (str/join (map #(if (str/ends-with? % "\n") % (str % "\n")) chain))))

(defn ca-init-state
  "{:state :uninitialized|:partial|:complete} with the flags it derives from:
   complete needs a CA entity, the full CRL and, with enable-infra-crl, the infra CRL."
  [db enable-infra-crl]
  (let [entities? (boolean (value db ["SELECT 1 FROM ca_entities LIMIT 1"]))
        crl? #(boolean (value db ["SELECT 1 FROM ca_crls WHERE name = ?" %]))
        full? (crl? "full")
        infra? (crl? "infra")]
    {:state (cond (not (or entities? full? infra?)) :uninitialized
                  ;; Example: entity and full CRL present, infra CRL absent: :partial when
                  ;; enable-infra-crl is true, :complete when false. An infra CRL alone gives
                  ;; :partial.
                  (and entities? full? (or infra? (not enable-infra-crl))) :complete
                  :else :partial)
     :entities? entities? :full-crl? full? :infra-crl? infra?}))

;; Serial numbers

(defn get-serial-number
  "The next serial claim-new-serial-number! would hand out."
  [db]
  ;; The counter is the single row with id 1; without that row the result is nil.
  (->serial (value db ["SELECT next_serial FROM ca_serial_counter WHERE id = 1"])))

(defn claim-new-serial-number!
  [db]
  ;; Increments and reads in one statement, and RETURNING sees the updated row, so subtracting 1
  ;; yields the claimed value. Example: 5 becomes 6 and 5 is returned. Concurrent callers block on
  ;; the row lock and never get the same serial.
  (->serial (value db ["UPDATE ca_serial_counter SET next_serial = next_serial + 1 WHERE id = 1
                        RETURNING next_serial - 1"])))

(defn advance-serial-by-margin!
  "Adds margin to the counter; returns the new next serial."
  [db margin]
  (->serial (value db ["UPDATE ca_serial_counter SET next_serial = next_serial + ? WHERE id = 1
                        RETURNING next_serial"
                       ;; Example: next_serial 6 with margin 10 becomes 16, and 16 is returned.
                       (->numeric margin)])))

;; Autosign rules

(defn get-all-autosign-rules-sorted
  [db]
  (jdbc/query db ["SELECT rule FROM ca_autosign_rules ORDER BY rule"] {:row-fn :rule}))

(defn add-autosign-rule!
  [db rule]
  (jdbc/execute! db ["INSERT INTO ca_autosign_rules (rule) VALUES (?) ON CONFLICT DO NOTHING" rule])
  nil)

(defn remove-autosign-rule!
  [db rule]
  (jdbc/execute! db ["DELETE FROM ca_autosign_rules WHERE rule = ?" rule])
  nil)

(defn replace-autosign-rules-bulk!
  [db rules]
  ;; As with replace-infra-nodes!, the swap is atomic only in a caller transaction, and duplicate
  ;; rules collapse through the upsert.
  (jdbc/execute! db ["DELETE FROM ca_autosign_rules"])
  (doseq [rule rules]
    (add-autosign-rule! db rule)))

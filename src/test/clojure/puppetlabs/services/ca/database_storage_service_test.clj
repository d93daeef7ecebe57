;; Exercises the database-backed CA storage service through the ca-storage protocol against a live
;; PostgreSQL schema. Most tests run inside with-storage, which resets the schema, starts the
;; service with passphrase "secret" and stops it afterwards, so no rows carry over between tests.
;; store-signer! seeds a self-signed CA entity aliased "ca", and the signing, chain and status
;; checks build on it. The lifecycle and lock-timeout tests start and stop the service themselves,
;; so they call reset-schema! directly.
(ns puppetlabs.services.ca.database-storage-service-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is testing]]
            [slingshot.test]
            [puppetlabs.services.ca.database-storage-example :as example]
            [puppetlabs.services.ca.database-storage-service :as dss]
            [puppetlabs.services.ca.storage-test-utils :as tu :refer [with-storage]]
            [puppetlabs.services.protocols.ca-storage :as ca-storage]
            [puppetlabs.trapperkeeper.services :as tk-services])
  (:import (java.security Signature)
           (java.util Date)
           (java.util.concurrent CountDownLatch)))

(defn- init-with
  "Runs only the storage service's init over `config`."
  [config]
  ;; Builds the service from its :constructor with the example host's services over a fresh atom
  ;; and calls only init, so start never runs; lifecycle-test expects init itself to throw for each
  ;; bad config.
  (tk-services/init-service ((:constructor dss/database-storage-service)
                             (example/host-services config (atom {})))))

;; True only when `signature` is a valid SHA256withRSA signature of `data` under `public-key`;
;; tests use it to prove which private key sign-with-ca-key actually used.
(defn- verifies?
  [public-key data signature]
  (let [sig (doto (Signature/getInstance "SHA256withRSA") (.initVerify public-key) (.update data))]
    (.verify sig signature)))

(defn- store-signer!
  "Stores a CA entity with its private key, aliased \"ca\"; returns [ski key-pair cert-pem]."
  [storage]
  ;; One key pair serves as both subject and issuer, so the certificate is self-signed and carries
  ;; a subject key identifier; "ca-ski" is just the entity id and is not read from that extension.
  (let [kp (tu/key-pair)
        cert-pem (tu/->pem (tu/make-cert kp kp {:ski? true}))]
    ;; The trailing nil gives the entity no parent; in ca-entities-test, passing a ski in this
    ;; place makes get-ca-chain return the child followed by this certificate.
    (ca-storage/store-ca-entity! storage "ca-ski" cert-pem (tu/->pem (.getPublic kp))
                                 (tu/->pem (.getPrivate kp)) nil)
    ;; The "ca" alias is what resolve-alias and the no-entity arities of signing and chain lookup
    ;; start from.
    (ca-storage/set-entity-alias! storage "ca-ski" "ca")
    ["ca-ski" kp cert-pem]))

(deftest lifecycle-test
  (let [path (tu/passphrase-file "secret")]
    (testing "init refuses a bad config before any connection"
      ;; Each pair is an expected slingshot :kind and a config: no database section, a timeout
      ;; given as a string, a timeout of 1800001 (while config's default of 60000 passes), a
      ;; passphrase path that does not exist, and an unknown replication mode.
      (doseq [[kind config] [[::dss/missing-db-config {:global {}}]
                             [::dss/invalid-migration-wait-timeout (tu/config path :migration-wait-timeout-ms "5000")]
                             [::dss/invalid-migration-wait-timeout (tu/config path :migration-wait-timeout-ms 1800001)]
                             [::dss/missing-passphrase-file (tu/config (str path ".absent"))]
                             [::dss/invalid-replication-mode (assoc-in (tu/config path) [:global :replication-mode] "bogus")]]]
        (is (thrown+? [:kind kind] (init-with config))))))
  (testing "HA startup reconciles the sequences before it reports ready"
    ;; This test does not use with-storage, so it clears the schema itself before starting.
    (tu/reset-schema!)
    (let [[storage host] (tu/start! (assoc-in (tu/config (tu/passphrase-file "secret")) [:global :replication-mode] "replica"))]
      ;; The :critical status already reports :running in replica mode, so startup has finished by
      ;; the time await-status returns.
      (is (= :running (:state (example/await-status host :critical))))
      ;; start! does not stop the service, so it is stopped here before with-storage starts its
      ;; own.
      (tk-services/stop-service storage)))
  (with-storage [storage host]
    (let [status (example/await-status host :info)]
      ;; On a fresh schema the migrations report complete, but no signer entity exists yet.
      (is (= [:running true false] [(:state status) (get-in status [:status :migration-complete?])
                                    (get-in status [:status :signer-ski-present?])])))
    (store-signer! storage)
    ;; The service registers its status callback in the host atom; calling it after store-signer!
    ;; shows the signer flag flipping to true.
    (is (:signer-ski-present? (:status ((get-in @host [:status "ca-storage" :status-fn]) :info))))
    (tk-services/stop-service storage)
    ;; Stopping clears the passphrase held in the service context to nil.
    (is (nil? @(:!passphrase (tk-services/service-context storage))))
    ;; After stop the connection pool is closed, so any query fails with SQLException.
    (is (thrown? java.sql.SQLException (ca-storage/get-csr storage "node")))))

(deftest csr-test
  (with-storage [storage]
    (ca-storage/store-csr! storage "a" "CSR-A")
    (ca-storage/store-csr! storage "b" "CSR-B")
    (is (= "CSR-A" (ca-storage/get-csr storage "a")))
    ;; list-csrs comes back ordered by certname.
    (is (= ["a" "b"] (map :certname (ca-storage/list-csrs storage))))
    (ca-storage/delete-csr! storage "a")
    (is (nil? (ca-storage/get-csr storage "a")))
    (testing "pending CSRs are capped at max-pending-csrs; a resubmission does not count twice"
      ;; With a cap of 2, p1 and p2 fill the quota; resubmitting p2 replaces its CSR and the count
      ;; stays at 2, so p3 is refused.
      (ca-storage/store-pending-csr! storage "p1" "CSR-1" 2)
      (ca-storage/store-pending-csr! storage "p2" "CSR-2" 2)
      (ca-storage/store-pending-csr! storage "p2" "CSR-2b" 2)
      (is (thrown+? [:kind :max-pending-csrs-exceeded] (ca-storage/store-pending-csr! storage "p3" "CSR-3" 2)))
      ;; A cap of 0 lets p3 through, so 0 does not act as a limit here; the count is then 3.
      (ca-storage/store-pending-csr! storage "p3" "CSR-3" 0)
      (is (= 3 (ca-storage/count-pending-csrs storage)))
      (is (nil? (ca-storage/reconcile-pending-csr-count! storage))))))

(deftest certificates-test
  (with-storage [storage]
    ;; Each certificate gets a fresh key pair and is signed by the CA key; c3 expired one second
    ;; before now.
    (let [[ski ca-kp] (store-signer! storage)
          cert (fn [serial & [not-after]] (tu/make-cert (tu/key-pair) ca-kp {:serial serial :not-after not-after}))
          c1 (cert 1) c2 (cert 2) c3 (cert 3 (Date. (- (System/currentTimeMillis) 1000)))]
      (ca-storage/store-certificate! storage "one" (tu/->pem c1) 1 ski)
      ;; "two" and "three" use the arity that also takes the certificate object, while "one" passes
      ;; only the PEM.
      (ca-storage/store-certificate! storage "two" c2 (tu/->pem c2) 2 ski)
      (ca-storage/store-certificate! storage "three" c3 (tu/->pem c3) 3 ski)
      ;; Reusing c1's PEM and serial 1 under a new certname is refused by the database itself with
      ;; SQLException.
      (is (thrown? java.sql.SQLException (ca-storage/store-certificate! storage "dup" (tu/->pem c1) 1 ski)))
      ;; All four lookups, by name or by serial, return the same PEM.
      (is (= (tu/->pem c1) (ca-storage/get-certificate storage "one") (ca-storage/get-certificate-pem storage "one")
             (ca-storage/get-certificate-by-serial storage 1)))
      ;; Certificates are listed in certname order, not in insertion order.
      (is (= ["one" "three" "two"] (map :certname (ca-storage/list-certificates storage))))
      (ca-storage/mark-revoked! storage "two" 2)
      (is (= ["two"] (map :certname (ca-storage/list-certificates-by-state storage "revoked"))))
      ;; Once "two" is revoked it has no valid serials, so the batch lookup maps it to an empty
      ;; vector.
      (is (= [1] (ca-storage/find-valid-serial-numbers storage "one")))
      (is (= {"one" [1] "two" []} (ca-storage/find-valid-serial-numbers-batch storage ["one" "two"])))
      ;; Only c3, whose not-after is already past, counts as expired.
      (is (= [3] (ca-storage/get-expired-serials storage)))
      (ca-storage/delete-certificate! storage "one")
      (is (false? (ca-storage/certificate-exists? storage "one")))
      (ca-storage/delete-certificates! storage ["two" "three"])
      (is (empty? (ca-storage/list-certificates storage))))))

(deftest infra-nodes-test
  (with-storage [storage]
    (let [kp (tu/key-pair)]
      (doseq [[certname serial] [["a" 1] ["b" 2] ["c" 3]]]
        ;; These certificates are self-signed with one shared key and stored with a nil ski.
        (ca-storage/store-certificate! storage certname (tu/->pem (tu/make-cert kp kp {:serial serial})) serial nil))
      ;; replace-infra-nodes! swaps the whole set, so "a" is gone after the second call;
      ;; add-infra-node! then appends "c".
      (ca-storage/replace-infra-nodes! storage ["a" "b"])
      (ca-storage/replace-infra-nodes! storage ["b"])
      (ca-storage/add-infra-node! storage "c")
      (is (= ["b" "c"] (ca-storage/list-infra-nodes storage)))
      ;; Infra serials come from the infra nodes' certificates: "b" maps to 2 and "c" to 3.
      (is (= #{2 3} (set (ca-storage/get-infra-serials storage))))
      (ca-storage/remove-infra-node! storage "c")
      (is (= ["b"] (ca-storage/list-infra-nodes storage))))))

(deftest crl-and-revocation-test
  (with-storage [storage]
    (let [kp (tu/key-pair)
          cert (tu/make-cert kp kp {:serial 7})
          first-crl (tu/crl-pem kp [5])
          full-crl (tu/crl-pem kp [5 6 7])]
      ;; Only known CRL names such as "full" and "infra" are accepted; "common" is refused.
      (is (thrown+? [:kind :unknown-crl-name] (ca-storage/get-crl storage "common")))
      ;; A blank PEM is rejected before it is stored.
      (is (thrown+? [:kind :invalid-crl-pem] (ca-storage/store-crl! storage "ski" "full" " ")))
      (is (nil? (ca-storage/get-crl-with-metadata storage "full")))
      (doseq [[certname serial] [["infra" 5] ["node" 6] ["other" 7]]]
        (ca-storage/store-certificate! storage certname (tu/->pem (tu/make-cert kp kp {:serial serial})) serial nil))
      (ca-storage/add-infra-node! storage "infra")
      (ca-storage/mark-revoked! storage "node" 6)
      ;; Serials 5 and 7 are queued as pending revocations, while 6 is revoked directly.
      (ca-storage/record-pending-revocations! storage [{:serial 5 :certname "infra"} {:serial 7 :certname "other"}])
      ;; The "full" name covers every revoked or pending serial (5, 6, 7); "infra" covers only the
      ;; infra node's serial 5.
      (is (= #{5 6 7} (ca-storage/revoked-serials storage "full")))
      (is (= #{5} (ca-storage/revoked-serials storage "infra")))
      (is (true? (ca-storage/cert-revoked? storage "full" cert)))
      (is (false? (ca-storage/cert-revoked? storage "infra" cert)))
      ;; first-crl lists only serial 5.
      (ca-storage/store-crl! storage "ski" "full" first-crl)
      (is (= first-crl (:pem (ca-storage/get-crl-with-metadata storage "full")) (ca-storage/get-crl storage "full")))
      ;; Pending serials are those revoked but absent from the stored CRL: 6 and 7 are missing from
      ;; first-crl.
      (is (= #{6 7} (ca-storage/pending-revoked-serials storage)))
      (is (= [6 7] (sort (map :serial (ca-storage/pending-revocations-detail storage)))))
      ;; full-crl lists 5, 6 and 7, so once it is stored nothing is pending.
      (ca-storage/update-crl! storage "ski" "full" (fn [_] full-crl) {})
      (is (empty? (ca-storage/pending-revoked-serials storage)))
      (testing "an update-fn that throws leaves the CRL as it was"
        ;; The exception from the update function reaches the caller, and the stored CRL stays
        ;; full-crl.
        (is (thrown? ArithmeticException (ca-storage/update-crl! storage "ski" "full" (fn [_] (/ 1 0)))))
        (is (= full-crl (ca-storage/get-crl storage "full"))))
      (testing "the CRL writer lock is held by one caller at a time"
        ;; A nested attempt on the same thread gets :crl-writer-lock-busy while the outer call
        ;; holds the lock, so the lock is not reentrant; once released, the next attempt runs its
        ;; function.
        (is (= :inner-busy (ca-storage/try-with-crl-writer-lock
                             storage #(when (= :crl-writer-lock-busy (ca-storage/try-with-crl-writer-lock storage (constantly :x)))
                                        :inner-busy))))
        (is (= :free (ca-storage/try-with-crl-writer-lock storage (constantly :free))))))))

(deftest ca-entities-test
  (with-storage [storage]
    ;; With no entities stored, chain lookup fails with :ca-not-initialized and signing fails with
    ;; :no-private-key.
    (is (thrown+? [:kind :ca-not-initialized] (ca-storage/get-ca-chain storage)))
    (is (thrown+? [:kind :no-private-key] (ca-storage/sign-with-ca-key storage (byte-array [1]) "SHA256withRSA")))
    (let [[ski kp cert-pem] (store-signer! storage)
          data (.getBytes "to sign")
          int-kp (tu/key-pair)
          int-pem (tu/->pem (tu/make-cert int-kp kp {}))]
      (is (= ski (ca-storage/resolve-alias storage "ca")))
      (is (verifies? (ca-storage/get-public-key storage ski) data
                     (ca-storage/sign-with-ca-key storage data "SHA256withRSA")))
      ;; The four-argument call stores a certificate and public key without a private key, so
      ;; signing as "int-ski" fails until import-private-key! adds one.
      (ca-storage/store-ca-entity! storage "int-ski" int-pem (tu/->pem (.getPublic int-kp)))
      (is (false? (ca-storage/key-present? storage "int-ski")))
      (is (thrown+? [:kind :no-private-key] (ca-storage/sign-with-ca-key storage data "SHA256withRSA" "int-ski")))
      (ca-storage/import-private-key! storage "int-ski" (tu/->pem (.getPrivate int-kp)))
      (is (verifies? (.getPublic int-kp) data (ca-storage/sign-with-ca-key storage data "SHA256withRSA" "int-ski")))
      ;; Storing int-ski again with the root's ski as parent links it below the root, so its chain
      ;; is [intermediate, root].
      (ca-storage/store-ca-entity! storage "int-ski" int-pem (tu/->pem (.getPublic int-kp)) (tu/->pem (.getPrivate int-kp)) ski)
      (is (= [int-pem cert-pem] (ca-storage/get-ca-chain storage "int-ski")))
      ;; Once "int-ski" holds the "signer" alias, the no-entity chain and signing calls use it
      ;; rather than the "ca" entity.
      (ca-storage/set-entity-alias! storage "int-ski" "signer")
      (is (= [int-pem cert-pem] (ca-storage/get-ca-chain storage)))
      (is (verifies? (.getPublic int-kp) data (ca-storage/sign-with-ca-key storage data "SHA256withRSA")))
      ;; The root cannot be deleted while int-ski still names it as parent.
      (is (thrown+? [:kind :referential-integrity-violation] (ca-storage/delete-ca-entity! storage ski)))
      (ca-storage/delete-private-key! storage "int-ski")
      (is (false? (ca-storage/key-present? storage "int-ski")))
      ;; Caches are cleared before the check, so default signing has to read the deleted key state
      ;; from the store.
      (ca-storage/invalidate-caches! storage)
      (is (thrown+? [:kind :no-private-key] (ca-storage/sign-with-ca-key storage data "SHA256withRSA")))
      ;; Deleting the entity also drops its public key and its "signer" alias.
      (ca-storage/delete-ca-entity! storage "int-ski")
      (is (nil? (ca-storage/get-public-key storage "int-ski")))
      (is (nil? (ca-storage/resolve-alias storage "signer"))))))

(deftest serial-numbers-test
  (with-storage [storage]
    ;; get-serial-number gives the next serial to be claimed, because it equals the smallest of the
    ;; claims that follow.
    (let [first-serial (ca-storage/get-serial-number storage)
          claimed (doall (pmap (fn [_] (ca-storage/claim-new-serial-number! storage)) (range 20)))]
      (is (= first-serial (apply min claimed)))
      (is (= 20 (count (set claimed))))
      ;; After 20 claims the next serial is first+20, and the margin of 100 moves it to first+120.
      (ca-storage/fast-forward-serial! storage (biginteger 100))
      (is (= (+ first-serial 120) (ca-storage/get-serial-number storage)))
      ;; A plain long margin is refused with :invalid-margin; only a BigInteger is accepted.
      (is (thrown+? [:kind :invalid-margin] (ca-storage/fast-forward-serial! storage 100))))))

(deftest autosign-rules-test
  (with-storage [storage]
    (ca-storage/add-autosign-rule! storage "*.b.example")
    (ca-storage/add-autosign-rule! storage "*.a.example")
    ;; Rules come back sorted, not in the order they were added.
    (is (= ["*.a.example" "*.b.example"] (ca-storage/get-autosign-rules storage)))
    ;; The duplicate "x" collapses, so removing "y" leaves exactly ["x"].
    (ca-storage/replace-autosign-rules! storage ["x" "y" "x"])
    (ca-storage/remove-autosign-rule! storage "y")
    (is (= ["x"] (ca-storage/get-autosign-rules storage)))))

(deftest passphrase-rotation-test
  (with-storage [storage _ path]
    (let [[ski kp] (store-signer! storage)
          data (.getBytes "to sign")]
      ;; A blank passphrase is refused.
      (is (thrown+? [:kind ::dss/invalid-passphrase] (ca-storage/rotate-private-key-passphrase! storage " ")))
      ;; The trailing newline is trimmed before use; the file then holds "rotated" and .bak keeps
      ;; the old "secret". One key is rotated because only the signer holds a private key.
      (is (= 1 (:keys-rotated (ca-storage/rotate-private-key-passphrase! storage "rotated\n"))))
      (is (= ["rotated" "secret"] [(slurp path) (slurp (str path ".bak"))]))
      (is (= (.getPrivate kp) (ca-storage/get-private-key storage ski)))
      (is (verifies? (.getPublic kp) data (ca-storage/sign-with-ca-key storage data "SHA256withRSA")))
      (tk-services/stop-service storage)
      (testing "a .new file from a rotation that committed is promoted at the next start"
        ;; This simulates a crash after the database commit but before the rename: the keys use
        ;; "rotated" while the file still says "secret".
        (spit (str path ".new") "rotated")
        (spit path "secret")
        (let [[restarted] (tu/start! (tu/config path))]
          ;; Start moves .new into place, moves the old file to .bak and deletes .new, and the key
          ;; then decrypts.
          (is (= ["rotated" "secret" false] [(slurp path) (slurp (str path ".bak")) (.exists (io/file (str path ".new")))]))
          (is (= (.getPrivate kp) (ca-storage/get-private-key restarted ski)))
          (tk-services/stop-service restarted)))
      (testing "a stale .new file is discarded"
        ;; Here .new differs from the passphrase the keys now use; start deletes it and leaves the
        ;; main file at "rotated".
        (spit (str path ".new") "stale")
        (let [[restarted] (tu/start! (tu/config path))]
          (is (= ["rotated" false] [(slurp path) (.exists (io/file (str path ".new")))]))
          (is (verifies? (.getPublic kp) data (ca-storage/sign-with-ca-key restarted data "SHA256withRSA")))
          (tk-services/stop-service restarted)))
      (testing "a wrong passphrase fails decryption"
        ;; Both reading and signing report :decryption-error, not a generic failure.
        (spit path "wrong")
        (let [[restarted] (tu/start! (tu/config path))]
          (is (thrown+? [:kind :decryption-error] (ca-storage/get-private-key restarted ski)))
          (is (thrown+? [:kind :decryption-error] (ca-storage/sign-with-ca-key restarted data "SHA256withRSA")))
          (tk-services/stop-service restarted)))
      (testing "after a rename fails past the commit, a retry completes the rotation"
        (spit path "rotated")
        (io/delete-file (str path ".bak"))
        ;; With .bak turned into a directory, the rename fails with IOException after the database
        ;; step.
        (.mkdir (io/file (str path ".bak")))
        (let [[restarted] (tu/start! (tu/config path))]
          (is (thrown? java.io.IOException (ca-storage/rotate-private-key-passphrase! restarted "again")))
          (io/delete-file (str path ".bak"))
          ;; Once the directory is removed, a new rotation to "final" succeeds and moves "rotated"
          ;; into .bak.
          (is (= 1 (:keys-rotated (ca-storage/rotate-private-key-passphrase! restarted "final"))))
          (is (= ["final" "rotated"] [(slurp path) (slurp (str path ".bak"))]))
          (tk-services/stop-service restarted))))))

(deftest status-and-metrics-test
  (with-storage [storage host]
    (is (= :database (ca-storage/backend-type storage)))
    ;; The flag is false in these checks; with no signer the state is :uninitialized, with the
    ;; signer alone it is :partial, and with a "full" CRL as well it is :complete.
    (is (= :uninitialized (:state (ca-storage/ca-init-state storage false))))
    (let [[_ kp] (store-signer! storage)]
      (is (= :partial (:state (ca-storage/ca-init-state storage false))))
      (ca-storage/store-crl! storage "ca-ski" "full" (tu/crl-pem kp []))
      (is (= :complete (:state (ca-storage/ca-init-state storage false))))
      ;; With true, the same stored data reports :partial, so that flag needs more than a signer
      ;; and a full CRL.
      (is (= :partial (:state (ca-storage/ca-init-state storage true)))))
    ;; Looking up the missing "infra" CRL and claiming one serial produce the counts of 1 checked
    ;; in the debug status.
    (ca-storage/get-crl-with-metadata storage "infra")
    (ca-storage/claim-new-serial-number! storage)
    (let [status ((get-in @host [:status "ca-storage" :status-fn]) :debug)]
      (is (= [1 1] [(get-in status [:status :timer-counts :claim-timer])
                    (get-in status [:status :crl-lookups :crl-missing "infra"])])))
    ;; The signing metric is added to the host's default-metrics-allowed list.
    (is (some #{"ca-storage.sign-with-ca-key"}
              (get-in @host [:registry-settings :puppetserver :default-metrics-allowed])))))

(deftest lock-timeout-test
  (tu/reset-schema!)
  ;; A short connection-timeout is set; with the signer-key write lock held on another thread, both
  ;; calls below throw :lock-timeout instead of blocking.
  (let [[storage] (tu/start! (tu/config (tu/passphrase-file "secret") :connection-timeout 300))
        held (CountDownLatch. 1)
        release (CountDownLatch. 1)
        holder (future (let [lock (.writeLock (:signer-key-rwlock (tk-services/service-context storage)))]
                         (.lock lock)
                         (.countDown held)
                         (.await release)
                         (.unlock lock)))]
    (try
      ;; Waiting on `held` ensures the other thread owns the write lock before the assertions run.
      (.await held)
      (is (thrown+? [:kind :lock-timeout] (ca-storage/invalidate-caches! storage)))
      (is (thrown+? [:kind :lock-timeout] (ca-storage/get-private-key storage "ski")))
      (finally
        ;; Releasing the latch and dereferencing the future unlocks the lock before the service
        ;; stops.
        (.countDown release)
        @holder
        (tk-services/stop-service storage)))))

;; Tests helpers of the certificate-authority namespace directly, reaching several private ones
;; through var references. Most cases run on plain values, temporary directories or generated key
;; pairs. The storage cases use with-storage. ca-settings is the valid baseline that the validation
;; cases alter one key at a time.
(ns puppetlabs.puppetserver.certificate-authority-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is testing]]
            [schema.core :as s]
            [puppetlabs.puppetserver.certificate-authority :as ca]
            [puppetlabs.services.ca.storage-test-utils :refer [->pem key-pair make-cert temp-dir with-storage]]
            [puppetlabs.services.protocols.ca-storage :as ca-storage])
  (:import (java.io ByteArrayInputStream FileNotFoundException)
           (java.nio.file Files)
           (java.security Signature)))

;; A complete settings map that validates against ca/CaSettings. The warn state comes from
;; make-pending-csr-warn-state, not from a plain map.
(def ca-settings
  {:access-control nil :allow-authorization-extensions false :allow-duplicate-certs false
   :allow-subject-alt-names false :allow-auto-renewal true :auto-renewal-cert-ttl "90d"
   :autosign true :autosign-mode nil :cacert "/ca/ca_crt.pem" :cadir "/ca" :cakey "/ca/ca_key.pem"
   :ca-name "Puppet CA" :ca-ttl 3600 :confdir nil :enable-infra-crl false :gem-path "/gems"
   :keylength 2048 :manage-internal-file-permissions true :max-pending-csrs 0
   :pending-csr-warn-state (ca/make-pending-csr-warn-state) :ruby-load-path []
   :allow-header-cert-info false})

(deftest settings-validation-test
  (is (s/validate ca/CaSettings ca-settings))
  (testing "a missing key, a duration :ca-ttl and a plain-map warn state fail"
    ;; s/check returns nil only for valid values, so a truthy result shows that each of the three
    ;; maps is rejected.
    (doseq [bad [(dissoc ca-settings :confdir) (assoc ca-settings :ca-ttl "5y")
                 (assoc ca-settings :pending-csr-warn-state {})]]
      (is (s/check ca/CaSettings bad))))
  (is (nil? (s/check ca/AccessControl {:certificate-status {:client-whitelist ["admin"]}})))
  ;; Maps each value to whether the check fails: 0 and 3600 pass and 3601 fails.
  (is (= [false false true] (map #(some? (s/check ca/LockTimeoutSecondsOrNonBlocking %)) [0 3600 3601]))))

(deftest durations-test
  (is (true? (ca/duration-string? "1y 2d")))
  ;; Worked sum: 1y = 31536000 s, 2d = 172800 s and 3h = 10800 s, giving 31719600 s. No spaces are
  ;; needed between units.
  (is (= (+ 31536000 (* 2 86400) (* 3 3600)) (ca/duration-str->sec "1y2d3h")))
  ;; 90 × 86400 s = 7776000, which also equals the default auto-renewal TTL constant.
  (is (= 7776000 (ca/duration-str->sec "90d") ca/default-auto-ttl-renewal-seconds))
  ;; A fractional amount and a non-string input both give nil rather than throwing.
  (is (= [nil nil] [(ca/duration-str->sec "1.5d") (ca/duration-str->sec 90)]))
  ;; The second map's :ca-ttl wins when present. With an empty second map, the first map's 20 is
  ;; used.
  (is (= 10 (ca/get-ca-ttl {:ca-ttl 20} {:ca-ttl 10})))
  (is (= 20 (ca/get-ca-ttl {:ca-ttl 20} {}))))

(deftest files-test
  (let [dir (temp-dir)]
    ;; Certificates and requests map to the same file name, <dir>/<name>.pem.
    (is (= (str dir "/host.pem") (ca/path-to-cert (str dir) "host")
           (ca/path-to-cert-request (str dir) "host")))
    ;; Given a vector of paths, the function creates each path's parent directories, here a and
    ;; then b.
    (ca/create-parent-directories! [(str dir "/a/b/c.pem")])
    (is (.isDirectory (io/file dir "a" "b")))
    ;; Passing a bare string instead of a collection fails an assertion.
    (is (thrown? AssertionError (ca/create-parent-directories! (str dir "/x/y.pem"))))
    (is (= [1 2 3] (vec (ca/input-stream->byte-array (ByteArrayInputStream. (byte-array [1 2 3]))))))
    ;; Only the string containing an uppercase letter gives true.
    (is (= [true false] (map ca/contains-uppercase? ["hostA" "host-a"])))
    (testing "symlink-cadir"
      (let [new-cadir (io/file dir "puppetserver" "ca")
            old-cadir (io/file dir "puppet" "ssl" "ca")]
        (.mkdirs new-cadir)
        (.mkdirs old-cadir)
        ;; After this call the old location reads back as a symlink to the new cadir, even though
        ;; it was created as a directory just before.
        (ca/symlink-cadir (str new-cadir))
        (is (= (.toPath new-cadir) (Files/readSymbolicLink (.toPath old-cadir))))
        (let [custom (io/file dir "custom" "ca")]
          ;; A cadir outside the puppetserver/ca layout returns nil, and no link is made under
          ;; puppet/ssl.
          (is (nil? (ca/symlink-cadir (str custom))))
          (is (not (.exists (io/file dir "puppet" "ssl" "custom")))))))))

(deftest keys-test
  (let [root-kp (key-pair) leaf-kp (key-pair)
        root (make-cert root-kp root-kp {:ski? true})
        leaf (make-cert leaf-kp root-kp {:ski? true :aki? true})]
    ;; 40 lowercase hex characters means a 20-byte key identifier.
    (is (re-matches #"[0-9a-f]{40}" (ca/cert->ski-hex root)))
    ;; The leaf was made with root-kp as its second key pair and :aki? true, so its authority key
    ;; id equals the root's subject key id.
    (is (= (ca/cert->ski-hex root) (ca/cert->aki-hex leaf)))
    ;; The root was made without :aki?, so reading its AKI gives nil.
    (is (nil? (ca/cert->aki-hex root)))
    ;; A certificate made with empty options carries no SKI, and reading one throws.
    (is (thrown? IllegalArgumentException (ca/cert->ski-hex (make-cert leaf-kp root-kp {}))))
    (is (true? (ca/key-valid-for-cert? (.getPrivate leaf-kp) (.getPublicKey leaf))))
    ;; The root's private key does not pair with the leaf's public key, so the check is false.
    (is (false? (ca/key-valid-for-cert? (.getPrivate root-kp) (.getPublicKey leaf)))))
  (with-storage [storage]
    (let [kp (key-pair)]
      ;; Stores a self-made entity using the 5-argument form with a private key and a nil issuer
      ;; key id, then aliases it as "ca".
      (ca-storage/store-ca-entity! storage "ca-ski" (->pem (make-cert kp kp {})) (->pem (.getPublic kp))
                                   (->pem (.getPrivate kp)) nil)
      (ca-storage/set-entity-alias! storage "ca-ski" "ca")
      ;; The private signer builder takes storage and returns a function of data and algorithm. The
      ;; verification below checks the signature against the stored public key of ca-ski.
      (let [signature ((#'ca/make-signer-fn storage) (.getBytes "data") "SHA256withRSA")]
        (is (.verify (doto (Signature/getInstance "SHA256withRSA")
                       (.initVerify (ca-storage/get-public-key storage "ca-ski"))
                       (.update (.getBytes "data")))
                     signature))))))

(deftest activity-reporting-test
  (let [reports (atom [])
        request {:remote-addr "10.0.0.1" :authorization {:name "admin.example"}}]
    ;; Builds a function from a reporter and the request, then calls it with object ids and an
    ;; action. That call produces one report.
    ((ca/create-report-activity-fn #(swap! reports conj %) request) ["a" "b"] "signed")
    (let [[{record :commit}] @reports]
      (is (= 1 (count @reports)))
      ;; The subject id comes from :authorization :name, the IP from :remote-addr, and each object
      ;; id from the list passed in.
      (is (= ["admin.example" "10.0.0.1" ["a" "b"]]
             [(get-in record [:subject :id]) (:ip_address record) (map :id (:objects record))])))
    (reset! reports [])
    ;; With nil as the second argument, the commit's subject id is "CA".
    ((ca/create-ca-activity-fn #(swap! reports conj %) nil) "ca-crl-updated" "CRL updated" [{:type "ca-crl"}])
    (is (= "CA" (get-in (first @reports) [:commit :subject :id]))))
  ;; :rbac-subject :login is chosen over :authorization :name when both are present.
  (is (= "rbac-user" (#'ca/extract-signee {:rbac-subject {:login "rbac-user"} :authorization {:name "x"}}))))

(deftest csr-test
  (with-storage [storage]
    (ca-storage/store-csr! storage "host" "PEM")
    (is (= "PEM" (#'ca/get-csr-or-throw storage "host")))
    ;; A missing CSR raises FileNotFoundException rather than returning nil.
    (is (thrown? FileNotFoundException (#'ca/get-csr-or-throw storage "missing"))))
  ;; The reify implements only get-csr. Its IllegalArgumentException is also turned into
  ;; FileNotFoundException.
  (is (thrown? FileNotFoundException
               (#'ca/get-csr-or-throw (reify ca-storage/CaStorageService
                                        (get-csr [_ _] (throw (IllegalArgumentException. "unsafe"))))
                                      "bad/name")))
  (let [state (ca/make-pending-csr-warn-state)]
    ;; The first warning returns true and an immediate repeat returns false. Moving :last-warn-ms
    ;; back by one interval makes the next call warn again.
    (is (true? (ca/maybe-warn-pending-csr-limit! state 10)))
    (is (false? (ca/maybe-warn-pending-csr-limit! state 10)))
    (swap! state update :last-warn-ms - ca/pending-csr-warn-interval-ms)
    (is (true? (ca/maybe-warn-pending-csr-limit! state 10))))
  ;; :hostname-mismatch counts as a CSR validation failure, while :not-found does not.
  (is (ca/csr-validation-failure? {:kind :hostname-mismatch :msg "bad"}))
  (is (not (ca/csr-validation-failure? {:kind :not-found :msg "bad"}))))

(deftest prior-ca-evidence-test
  (let [cadir (temp-dir) confdir (temp-dir)
        settings {:cacert (str cadir "/ca_crt.pem") :cakey (str cadir "/ca_key.pem") :confdir (str confdir)}]
    ;; Neither the CA key file nor the sentinel file exists yet, so the result is false.
    (is (false? (#'ca/prior-ca-evidence? settings)))
    (spit (:cakey settings) "key")
    (is (true? (#'ca/prior-ca-evidence? settings)))
    (io/delete-file (:cakey settings))
    ;; With the key file deleted, the sentinel file in confdir alone counts as prior evidence.
    (spit (io/file confdir ca/migration-sentinel-filename) "")
    (is (true? (#'ca/prior-ca-evidence? settings)))))

(deftest invoke-crl-callbacks-test
  (let [seen (atom [])
        callbacks (atom [#(swap! seen conj [:first %]) (fn [_] (throw (RuntimeException. "boom")))
                         #(swap! seen conj [:last %])])]
    ;; The throwing callback does not stop the others: the first and last still run in order, each
    ;; with the same map.
    (#'ca/invoke-crl-callbacks! callbacks "infra" {:number 2})
    (is (= [[:first {:number 2}] [:last {:number 2}]] @seen))))

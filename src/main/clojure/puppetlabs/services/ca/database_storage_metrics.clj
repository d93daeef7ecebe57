;; Builds the names and Dropwizard objects for the storage service's metrics and derives its status
;; map from them. init-metrics registers ten timers, four CRL lookup counters and one gauge under
;; the host prefix. The map it returns is what v1-status later reads for its :debug counts. The
;; migration-complete atom is shared by the gauge and by the status state, so both report the same
;; progress.
(ns puppetlabs.services.ca.database-storage-metrics
  "Metrics and status reporting of DatabaseStorageService."
  (:require [puppetlabs.metrics :as metrics])
  (:import (com.codahale.metrics Counter Gauge MetricRegistry Timer)
           (com.zaxxer.hikari HikariDataSource HikariPoolMXBean)))

;; HikariCP registers its pool metrics under this pool name, prefixed by host.
(def default-pool-name "ca-storage-pool")

;; Maps each key of the map returned by init-metrics to the unprefixed timer name. There are ten
;; entries.
(def ^:private timer-names
  {:get-cert-timer              "ca-storage.get-certificate"
   :store-cert-timer            "ca-storage.store-certificate"
   :cert-exists-timer           "ca-storage.certificate-exists"
   :get-crl-timer               "ca-storage.get-crl"
   :get-crl-with-metadata-timer "ca-storage.get-crl-with-metadata"
   :cert-revoked-timer          "ca-storage.cert-revoked"
   :revoked-serials-timer       "ca-storage.revoked-serials"
   :update-crl-timer            "ca-storage.update-crl"
   :claim-timer                 "ca-storage.claim-serial-number"
   :sign-timer                  "ca-storage.sign-with-ca-key"})

;; These CRL names each get one found counter and one missing counter.
(def ^:private crl-names ["full" "infra"])

(def ^:private migration-gauge-name "ca-storage.migration-complete")

(defn- counter-name [kind crl-name]
  ;; For example, (counter-name :crl-found "full") gives "ca-storage.crl-found.full".
  (str "ca-storage." (name kind) "." crl-name))

(def default-metrics-allowed
  "Unprefixed names of the metrics this service registers."
  ;; The result lists the sorted timer names, then four counters in kind-major order
  ;; (crl-found.full, crl-found.infra, crl-missing.full, crl-missing.infra), then the gauge name:
  ;; fifteen names in all.
  (vec (concat (sort (vals timer-names))
               (for [kind [:crl-found :crl-missing], crl crl-names] (counter-name kind crl))
               [migration-gauge-name])))

(def status-version 1)

(defn init-metrics
  "Registers the service's timers, CRL lookup counters and migration gauge in `registry` under
   puppetlabs.<server-id>. and returns them as a map: the timer keys, plus :crl-found and
   :crl-missing as {crl-name Counter}. Timers and counters already registered are reused; the
   gauge is replaced so it reads the given atom."
  [server-id ^MetricRegistry registry !migration-complete _!hikari-ds]
  (let [full-name #(metrics/host-metric-name server-id %)
        counters  (fn [kind]
                    ;; MetricRegistry.counter returns the counter already registered under a name
                    ;; or creates one, so repeated calls reuse counters. The .timer call below
                    ;; works the same way.
                    (into {} (for [crl crl-names]
                               [crl (.counter registry (full-name (counter-name kind crl)))])))
        gauge     (full-name migration-gauge-name)]
    ;; Removing the gauge first lets a repeated call register a new gauge over the new atom.
    ;; register throws when the name is already taken.
    (.remove registry gauge)
    ;; Reads 1 while the atom holds a truthy value, else 0.
    (.register registry gauge (reify Gauge (getValue [_] (if @!migration-complete 1 0))))
    (merge (into {} (for [[k n] timer-names] [k (.timer registry (full-name n))]))
           {:crl-found   (counters :crl-found)
            :crl-missing (counters :crl-missing)})))

(defn- pool-status
  "Connection counts of the pool, or nil before the pool has started."
  [hikari-ds]
  ;; Gives nil when no data source exists yet, or when getHikariPoolMXBean returns nil because the
  ;; pool has not started.
  (when-let [^HikariPoolMXBean bean (when hikari-ds
                                      (.getHikariPoolMXBean ^HikariDataSource hikari-ds))]
    {:active-connections  (.getActiveConnections bean)
     :idle-connections    (.getIdleConnections bean)
     :total-connections   (.getTotalConnections bean)
     :threads-awaiting    (.getThreadsAwaitingConnection bean)}))

;; A level missing from this map falls back to rank 0 in v1-status, which gives the :critical view.
(def ^:private level-rank {:critical 0 :info 1 :debug 2})

(defn v1-status
  "Status of the service at `level` (:critical, :info or :debug): :running once migrations have
   completed, else :starting. :info adds signer and pool state, :debug timer and CRL lookup counts."
  [m !migration-complete !hikari-ds !signer-ski _db level]
  (let [complete? (boolean @!migration-complete)
        rank      (level-rank level 0)]
    {:state  (if complete? :running :starting)
     :status (cond-> {:migration-complete? complete?}
               ;; Each cond-> branch is applied on its own. :info (rank 1) gets the signer and pool
               ;; fields, and :debug (rank 2) gets those plus the counts below.
               (>= rank 1) (assoc :signer-ski-present? (some? @!signer-ski)
                                  :pool (pool-status @!hikari-ds))
               ;; m must be the map from init-metrics, holding every timer key and both counter
               ;; maps keyed by CRL name.
               (>= rank 2) (assoc :timer-counts (into {} (for [k (keys timer-names)]
                                                           [k (.getCount ^Timer (get m k))]))
                                  :crl-lookups (into {} (for [kind [:crl-found :crl-missing]]
                                                          [kind (into {} (for [[crl ^Counter c] (get m kind)]
                                                                           [crl (.getCount c)]))]))))}))

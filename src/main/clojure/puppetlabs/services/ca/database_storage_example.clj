;; Does the host's part for the database storage service, and no more: reads an EDN config file,
;; builds the CA migration service and `database-storage-service` with the functions of the
;; services they depend on, takes them through init and start, and hands back the started storage
;; service. `-main` waits until the status callback reports ready and prints the status.
(ns puppetlabs.services.ca.database-storage-example
  (:require [clojure.edn :as edn]
            [clojure.pprint :as pprint]
            [puppetlabs.services.ca.ca-migration-service :as ca-migration-service]
            [puppetlabs.services.ca.database-storage-service :as database-storage-service]
            [puppetlabs.trapperkeeper.services :as tk-services])
  (:import (com.codahale.metrics MetricRegistry)))

(defn host-services
  "The functions of the services that the storage service depends on, over `config`. The
   registered status callbacks and registry settings are kept in `host` (an atom)."
  [config host]
  ;; One registry serves every domain, because get-metrics-registry ignores its domain argument and
  ;; returns this same object.
  (let [registry (MetricRegistry.)]
    {:PuppetServerConfigService {:get-config    (fn [] config)
                                 :get-in-config (fn ([ks] (get-in config ks))
                                                  ;; Both arities mirror clojure.core/get-in. An absent
                                                  ;; key path gives nil, or the supplied default.
                                                  ([ks default] (get-in config ks default)))}
     :StatusService  {:register-status (fn [service-name version status-version status-fn]
                                         ;; Registering again under the same service name
                                         ;; overwrites the earlier entry. await-status later reads
                                         ;; the callback back from here.
                                         (swap! host assoc-in [:status service-name]
                                                {:version version
                                                 :status-version status-version
                                                 :status-fn status-fn}))}
     :MetricsService {:get-metrics-registry     (fn [_domain] registry)
                      :get-server-id            (fn [] "localhost")
                      :update-registry-settings (fn [domain settings]
                                                  ;; Settings are stored per domain, and a later call
                                                  ;; for the same domain replaces them.
                                                  (swap! host assoc-in [:registry-settings domain]
                                                         settings))}}))

(defn start-storage-service
  "Starts the migration and storage services over `config` and returns the started storage
   service. `host` (an atom) receives what they register with their host."
  [config host]
  (let [deps (host-services config host)
        start! #(-> ((:constructor %) deps) tk-services/init-service tk-services/start-service)]
    ;; The migration service must be started first, so that its init migrates the schema before the
    ;; storage service starts.
    (start! ca-migration-service/ca-migration-service)
    ;; This is the last expression, so the started storage service is what the function returns.
    (start! database-storage-service/database-storage-service)))

(defn await-status
  "Polls the status callback that the storage service registered in `host` at `level` until it
   reports :running, for at most a minute, and returns the last status."
  [host level]
  ;; Reads the callback registered under the name "ca-storage" by the StatusService stub above.
  (let [status-fn (get-in @host [:status "ca-storage" :status-fn])]
    ;; 600 tries with 100 ms sleeps comes to about 60 seconds. The status is read once more when
    ;; tries reaches zero, so there are at most 601 reads.
    (loop [tries 600]
      (let [status (status-fn level)]
        ;; Returns on :running or when tries run out, so a caller must check :state to tell success
        ;; from timeout.
        (if (or (= :running (:state status)) (zero? tries))
          status
          (do (Thread/sleep 100) (recur (dec tries))))))))

(defn -main
  [& [config-file]]
  ;; Uses examples/ca.edn when no path is given. The whole file is read as a single EDN value.
  (let [host (atom {})
        service (start-storage-service (edn/read-string (slurp (or config-file "examples/ca.edn")))
                                       host)]
    ;; Prints the :info level status, which includes the signer and pool fields.
    (pprint/pprint (await-status host :info))
    (tk-services/stop-service service)
    ;; Shuts down the agent thread pools so that the JVM can exit once -main returns.
    (shutdown-agents)))

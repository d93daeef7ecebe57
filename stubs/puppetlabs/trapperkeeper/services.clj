;; Stand-in for Trapperkeeper's service API (puppetlabs.trapperkeeper.services): the lifecycle a
;; host runs on a service made by `defservice`, and `service-context`. A service instance keeps its
;; context in an atom; `init-service` and `start-service` store what the lifecycle step returns.
(ns puppetlabs.trapperkeeper.services)

(defprotocol Lifecycle
  (init [this context] "Returns the context after init.")
  (start [this context] "Returns the context after start.")
  (stop [this context] "Returns the context after stop.")
  (context-atom [this] "The atom holding the service's context."))

(defn service-context
  "Returns the current context of `service`."
  [service]
  @(context-atom service))

(defn- run-step!
  [service step]
  (reset! (context-atom service) (step service (service-context service)))
  service)

(defn init-service
  "Runs `init` on `service`, stores the returned context and returns the service."
  [service]
  (run-step! service init))

(defn start-service
  "Runs `start` on `service`, stores the returned context and returns the service."
  [service]
  (run-step! service start))

(defn stop-service
  "Runs `stop` on `service`, stores the returned context and returns the service."
  [service]
  (run-step! service stop))

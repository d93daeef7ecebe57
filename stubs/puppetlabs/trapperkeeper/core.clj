;; Stand-in for Trapperkeeper's core (puppetlabs.trapperkeeper.core): only `defservice`, with no
;; app, bootstrap or dependency graph. `(defservice name Protocol deps & forms)` defines `name` as a
;; service definition map:
;;
;;   {:service-id  :Protocol                       ; keyword of the protocol's name
;;    :deps        [[:StatusService register-status] ...]
;;    :constructor (fn [deps-map] instance)}
;;
;; where deps-map maps each dependency's service keyword to a map of function keyword -> fn, e.g.
;;
;;   {:StatusService             {:register-status f}
;;    :MetricsService            {:get-metrics-registry f :get-server-id f
;;                                :update-registry-settings f}
;;    :PuppetServerConfigService {:get-config f :get-in-config f}}
;;
;; A dependency listed without functions (e.g. [:CaMigrationProtocol]) needs no entry. The
;; constructor throws when a listed function is missing. Inside the forms each listed function name
;; is bound to the given fn. The instance implements Protocol and
;; puppetlabs.trapperkeeper.services/Lifecycle; run it with init-service / start-service /
;; stop-service from that namespace. Forms named init, start and stop are lifecycle steps (each
;; defaults to returning the context unchanged); all others implement protocol methods, one form
;; per arity.
(ns puppetlabs.trapperkeeper.core
  (:require [puppetlabs.trapperkeeper.services]))

(def ^:private lifecycle-names '#{init start stop})

(defn dep-fn
  "Returns the fn `fn-name` of dependency `service-id` in `deps-map`, or throws."
  [deps-map service-id fn-name]
  (or (get-in deps-map [service-id fn-name])
      (throw (IllegalArgumentException.
               (str "Missing function " fn-name " of dependency " service-id)))))

(defmacro defservice
  "Defines `svc-name` as a service definition map; see the namespace comment."
  [svc-name protocol deps & forms]
  (let [deps-map  (gensym "deps-map")
        ctx       (gensym "context")
        lifecycle (into {} (for [f forms :when (lifecycle-names (first f))] [(first f) f]))
        methods   (remove #(lifecycle-names (first %)) forms)
        bindings  (vec (for [[svc-id & fns] deps, f fns
                             x [f `(dep-fn ~deps-map ~svc-id ~(keyword f))]]
                         x))
        step      (fn [n] (let [[_ args & body] (get lifecycle n (list n '[_ context] 'context))]
                            `(~n ~args ~@body)))]
    `(def ~svc-name
       {:service-id  ~(keyword (name protocol))
        :deps        '~deps
        :constructor (fn [~deps-map]
                       (let [~@bindings
                             ~ctx (atom {})]
                         (reify
                           puppetlabs.trapperkeeper.services/Lifecycle
                           ~(step 'init)
                           ~(step 'start)
                           ~(step 'stop)
                           (~'context-atom [~'_] ~ctx)
                           ~protocol
                           ~@methods)))})))

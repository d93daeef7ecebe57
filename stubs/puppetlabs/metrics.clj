;; Stand-in for the maker's metrics helpers (puppetlabs.metrics): only `host-metric-name`.
(ns puppetlabs.metrics)

(defn host-metric-name
  "Returns the metric name qualified by host: puppetlabs.<hostname>.<metric-name>."
  [hostname metric-name]
  (str "puppetlabs." hostname "." metric-name))

;; Stand-in for kitchensink's time helpers (puppetlabs.kitchensink.time): only `min->ms`.
(ns puppetlabs.kitchensink.time)

(defn min->ms
  "Converts minutes to milliseconds."
  [minutes]
  (* minutes 60 1000))

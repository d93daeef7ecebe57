;; Keeps deploy jobs in an ordered queue held in a shared atom, together with a map from each
;; worker name to the job it is currently deploying. Jobs are added by enqueue, and a worker takes
;; one through deploy-from-queue. That call dequeues the job, runs the deploy and cleanup
;; functions, and then marks the worker idle with finished. The atom holds all state, and every
;; change goes through swap!. A job is never handed out while another worker holds the same name,
;; so at most one deploy per environment name runs at a time.
(ns puppetlabs.code-manager.worker-queue
  (:require [clojure.tools.logging :as log]
            [flatland.ordered.map :as omap]
            [puppetlabs.i18n.core :refer [trs]]
            [slingshot.slingshot :refer [throw+ try+]]))

;; The queue maps a job's name to its job in insertion order. The status map holds, per worker, the
;; queue entry it is deploying, or nil when it is idle.
(def initial-worker-state
  {:queue   (omap/ordered-map)
   :status {}})

(defn set-worker-status
  "Given a worker-state map, assign the given worker-name the given status value and return the new state"
  [state worker-name status]
  (assoc-in state [:status worker-name] status))

(defn set-queue
  "Given a worker-state map, set the value of the queue to the given value and return the new state"
  [state new-queue]
  (merge state {:queue new-queue}))

(defn get-in-progress
  "Given a worker-state atom, return a set of all environment names currently being deployed"
  [state]
  ;; Each status value is a [name job] map entry or nil, so taking the first of the value yields
  ;; the name, and filter identity drops idle workers.
  (set (filter identity (map #(first (second %)) (:status state)))))

(declare schedule-deploy)

(defn enqueue
  "Add given environment name to the queue of worker-state,
  unless the given environment is already in the queue.
  Returns the queued job for the given environment."
  [new-job worker-state]
  (let [entity-name (:corrected-name new-job)
        new-state (swap! worker-state
                         ;; swap! may rerun this function on contention, so it only builds a new
                         ;; state. A name already queued keeps its original job.
                         (fn [start-state]
                           (let [queue (:queue start-state)]
                             (if-not (contains? queue entity-name)
                               (set-queue start-state (into queue [[entity-name new-job]]))
                               start-state))))]
    ;; Returns the job stored under the name, which is the earlier job if the name was already
    ;; queued.
    (get-in new-state [:queue entity-name])))

(defn dequeue
  "Finds the first un-blocked item in the queue of worker-state and sets worker-name's status inside worker-state to
  that item. If all items in queue are blocked, worker-name's status will remain nil. (Blocked in this case means
  already being deployed by another worker.)"
  [worker-name worker-state]
  (swap! worker-state
         (fn [state]
           (when (some? (get-in state [:status worker-name]))
             ;; Throwing inside swap! aborts the update, so the atom stays unchanged.
             (throw+
              {:kind :puppetlabs.code-manager/worker-busy
               :msg (trs "Attempted to dequeue another deploy before finishing previous work.")
               :worker-name worker-name}))

           ;; Example: with queue {a ja, b jb} and another worker deploying a, next-job is the b
           ;; entry. If every entry is blocked, next-job is nil, the remainder keeps all entries,
           ;; and the status stays nil.
           (let [queue-seq (seq (:queue state))
                 in-progress (get-in-progress state)
                 next-job (first (filter #(not (contains? in-progress (key %))) queue-seq))
                 remainder (filter #(not= next-job %) queue-seq)
                 new-state (set-queue state (omap/ordered-map remainder))]
             (set-worker-status new-state worker-name next-job)))))

(defn finished
  "Reset the status of worker-name to nil inside of worker-state."
  [worker-name worker-state]
  (swap! worker-state set-worker-status worker-name nil)
  (log/debug (trs "{0} is ready for new work" worker-name)))

(def deploy-counter (atom 0))

(defn deploy-from-queue
  "Attempt to dequeue item from worker-state's queue and deploy it using deploy-fn.
  If an unblocked item was found and it will be returned otherwise returns nil"
  [worker-name worker-state deploy-fn cleanup-fn]
  (let [new-state (try+ (dequeue worker-name worker-state)
                        (catch [:kind :puppetlabs.code-manager/worker-busy] error-map
                          (log/error (trs "{0} attempted to dequeue another deploy before finishing previous work."
                                          (:worker-name error-map)))
                          nil))
        [entity-name job-info] (some-> new-state :status (get worker-name))]
    (if entity-name
      (do
        (log/debug (trs "{0} starting to deploy environment ''{1}'' from work queue..." worker-name entity-name))
        (try
          (deploy-fn job-info)
          (cleanup-fn)
          ;; Runs even when deploy-fn or cleanup-fn throws, so the worker is always marked idle.
          (finally
            (finished worker-name worker-state)))
        job-info)
      (if-not (empty? (:queue new-state))
        (log/trace (trs "{0} found only blocked work in the queue" worker-name))
        (log/debug (trs "{0} found no work in the queue." worker-name))))))

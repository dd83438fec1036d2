package app.trial

/** Types of the future CAS helper role of CompatUtils; no member of theirs is used. */
class FutureState

class ListenerNode

class WaiterNode

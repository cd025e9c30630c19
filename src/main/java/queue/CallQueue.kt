package queue

// Calls waiting their turn; MainActivity only holds one so far.
class CallQueue

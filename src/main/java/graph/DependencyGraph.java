/*
 * Stores a directed graph and orders its nodes so that each node comes after every node it points
 * to. A SimpleArrayMap maps each node to its edge list, or to null while it has none. Both ends
 * must be added with addNode before addEdge may link them. getSortedResult runs a depth-first
 * search through visit. clear hands the edge lists to a small pool, and addEdge takes lists from
 * that pool.
 */
package graph;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import androidx.core.util.Pools;

public final class DependencyGraph<T> {
    private final SimpleArrayMap<T, ArrayList<T>> adjacency;
    private final Pools.SimplePool<ArrayList<T>> pool;
    private final HashSet<T> visited;
    private final ArrayList<T> sortedResult;

    /**
     * Post-order step: a node is appended only after all its edges. For A→B and B→C, visiting A
     * appends C, then B, then A. visited holds only the current recursion path, because each node
     * is removed before returning, so meeting one again means a cycle: A→B with B→A throws. Nodes
     * already in resultSet are skipped, including nodes reached from several parents.
     */
    private void visit(T node, ArrayList<T> resultSet, HashSet<T> visited) {
        if (!resultSet.contains(node)) {
            if (visited.contains(node)) {
                throw new RuntimeException("This graph contains cyclic dependencies");
            }
            visited.add(node);
            ArrayList<T> dependencies = (ArrayList) this.adjacency.get(node);
            if (dependencies != null) {
                int count = dependencies.size();
                for (int i = 0; i < count; i++) {
                    visit(dependencies.get(i), resultSet, visited);
                }
            }
            visited.remove(node);
            resultSet.add(node);
        }
    }

    public DependencyGraph() {
        this.pool = new Pools.SimplePool<>(10);
        this.adjacency = new SimpleArrayMap<>();
        this.sortedResult = new ArrayList();
        this.visited = new HashSet();
    }

    /**
     * Records that node points to edge; both must already be keys or this throws. Adding the same
     * pair twice stores it twice.
     */
    public void addEdge(T node, T edge) {
        ArrayList<T> edges = null;
        boolean containsNode = this.adjacency.indexOfKey(node) >= 0;
        boolean containsEdge = this.adjacency.indexOfKey(edge) >= 0;
        if (!containsNode || !containsEdge) {
            throw new IllegalArgumentException("All nodes must be present in the graph before being added as an edge");
        }
        edges = (ArrayList) this.adjacency.get(node);
        if (edges == null) {
            // Reuse a pooled list when one is available
            edges = (ArrayList) this.pool.acquire();
            // acquire returns null when the pool is empty, so a new list is made instead.
            if (edges == null) {
                edges = new ArrayList();
            }
            this.adjacency.put(node, edges);
        }
        edges.add(edge);
    }

    /**
     * Adding a node that is already present keeps its existing edge list.
     */
    public void addNode(T node) {
        if (this.adjacency.indexOfKey(node) < 0) {
            this.adjacency.put(node, null);
        }
    }

    /**
     * Each list is emptied before release, so a list reused by addEdge starts with no edges. The
     * pool keeps at most 10, the size given in the constructor.
     */
    public void clear() {
        int count = this.adjacency.size();
        for (int i = 0; i < count; i++) {
            ArrayList<T> dependencies = (ArrayList) this.adjacency.valueAt(i);
            if (dependencies != null) {
                dependencies.clear();
                this.pool.release(dependencies);
            }
        }
        this.adjacency.clear();
    }

    public boolean contains(T node) {
        return this.adjacency.indexOfKey(node) >= 0;
    }

    /**
     * Returns the live edge list itself, or null for a node with no edges or one not in the graph.
     */
    public List getEdges(T node) {
        return (List) this.adjacency.get(node);
    }

    /**
     * Scans every node's edge list and returns null, not an empty list, when no node points to
     * node.
     */
    public List<T> getDependents(T node) {
        int total = this.adjacency.size();
        ArrayList<T> dependents = null;
        for (int i = 0; i < total; i++) {
            ArrayList<T> adjacencyEdges = (ArrayList) this.adjacency.valueAt(i);
            if (adjacencyEdges != null && adjacencyEdges.contains(node)) {
                if (dependents == null) {
                    dependents = new ArrayList();
                }
                dependents.add(this.adjacency.keyAt(i));
            }
        }
        return dependents;
    }

    /**
     * Returns the shared sortedResult field, so the next call overwrites it. Keys are visited in
     * map order, and a cycle throws with the list partly filled.
     */
    public ArrayList<T> getSortedResult() {
        this.sortedResult.clear();
        this.visited.clear();
        int count = this.adjacency.size();
        for (int i = 0; i < count; i++) {
            visit(this.adjacency.keyAt(i), this.sortedResult, this.visited);
        }
        return this.sortedResult;
    }

    public boolean isDependency(T node) {
        int count = this.adjacency.size();
        for (int i = 0; i < count; i++) {
            ArrayList<T> dep = (ArrayList) this.adjacency.valueAt(i);
            if (dep != null && dep.contains(node)) {
                return true;
            }
        }
        return false;
    }
}

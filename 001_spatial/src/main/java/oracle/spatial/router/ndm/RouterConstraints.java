package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.ConstraintOperator;
import oracle.spatial.network.lod.LODNetworkConstraint;

/**
 * Helpers for combining router constraints.
 */
public class RouterConstraints
{
	/**
	 * Combine two constraints using an AND operator.
	 *
	 * @param  constraint1  The first constraint
	 * @param  constraint2  the second constraint
	 * @return  The combined constraint
	 */
	public static LODNetworkConstraint combineAnd(LODNetworkConstraint constraint1,
			LODNetworkConstraint constraint2)
	{
		// A null first constraint returns the second alone; a null second is passed on to
		// ConstraintOperator.and.
		if (constraint1 == null)
		{
			return constraint2;
		}

		return ConstraintOperator.and(new LODNetworkConstraint[] {constraint1, constraint2});
	}
}

/*
 * ArrayList of FormModel whose overrides all delegate to ArrayList, so it behaves exactly as a
 * plain list.
 */
package fr.obderia.sinimo.managers.data

class FormModelList : ArrayList<FormModel>(){
    override val size: Int
        get() = super.size

    /**
     * contains, indexOf and remove rely on FormModel equals, which is reference identity here.
     */
    override fun contains(element: FormModel): Boolean = super.contains(element)

    override fun indexOf(element: FormModel): Int = super.indexOf(element)

    override fun lastIndexOf(element: FormModel): Int = super.lastIndexOf(element)

    override fun remove(element: FormModel): Boolean = super.remove(element)

    override fun removeAt(index: Int): FormModel = super.removeAt(index)
}

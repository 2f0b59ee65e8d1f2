/*
 * Maps the queue calls offer and remove onto ItemDeque's addLast and removeFirst, and returns
 * their results.
 */
package app.queue;

public class ItemQueue extends ItemDeque {
    //添加元素末尾
    @Override
    public boolean offer(Object item){
        return super.addLast(item);

    }
    //删除首元素返回结果
    @Override
    public Object remove(){
        return super.removeFirst();

    }
}

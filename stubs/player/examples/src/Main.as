package
{
    import demo.Counter;
    import flash.display.Sprite;

    public class Main extends Sprite
    {
        public function Main()
        {
            var counter:Counter = new Counter();
            counter.add(2);
            trace(counter.total);
        }
    }
}

package demo
{
    public class Counter
    {
        public var total:int;
        private var steps:Array = [];

        public function Counter()
        {
            total = 0;
        }

        public function add(n:int):void
        {
            total += n;
            record(n);
        }

        private function record(n:int):void
        {
            steps.push(n);
        }

        public static function create():Counter
        {
            return new Counter();
        }
    }
}
